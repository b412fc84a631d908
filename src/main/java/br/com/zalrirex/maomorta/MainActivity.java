/*
 * Capacitor entry activity; IdadePlugin is registered before super.onCreate so the bridge starts
 * with it.
 */
package br.com.zalrirex.maomorta;

import android.os.Bundle;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(IdadePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
