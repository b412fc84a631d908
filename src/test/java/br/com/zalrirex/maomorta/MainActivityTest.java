/*
 * Robolectric tests that start MainActivity with the Play shadows from PlayStore and post a
 * Capacitor message for Idade.consultar through the androidBridge JavaScript interface. They then
 * read the plugin's reply from the last JavaScript the WebView evaluated. consultar primes the
 * shared static PlayStore.idade fake before each call and replaces it afterwards. The tests cover
 * plugin registration, the returned age range and token, empty results and rejections.
 */
package br.com.zalrirex.maomorta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import com.google.android.play.agesignals.*;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayStore.Idade.class, PlayStore.Integridade.class})
public class MainActivityTest {

    static final String NONCE = "bm9uY2UtZGUtdGVzdGUtMTIzNDU";

    static MainActivity iniciar() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Sends Idade.consultar as Capacitor's web side does; returns the data sent back, or the error.
    static String consultar(String nonce, Integer status, AgeSignalsResult resultado) throws Exception {
        // The access result is set whenever either argument is given, with a null status if only
        // resultado is given; with neither, the fake stays unprimed, which falhasRejeitam expects
        // to end in "idade".
        if (status != null || resultado != null) PlayStore.idade.setNextAgeSignalsAccessResult(AgeSignalsAccessResult.builder().setAgeSignalsStatus(status).build());
        if (resultado != null) PlayStore.idade.setNextAgeSignalsResult(resultado);
        WebView webView = iniciar().getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"1\",\"pluginId\":\"Idade\",\"methodName\":\"consultar\",\"options\":" + new JSONObject().put("nonce", nonce) + "}");
        // Four passes over every looper drain work that one looper posts to another, such as task
        // completion and the bridge's reply, which a single pass could leave queued.
        for (int i = 0; i < 4; i++) for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The reply is a JavaScript call whose argument is JSON, so the text between the first '('
        // and the last ')' is parsed.
        JSONObject resposta = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        // PlayStore.idade is static and shared, so it is replaced after every call to keep one
        // call's priming out of the next.
        PlayStore.idade = new FakeAgeSignalsManager();
        return resposta.has("data") ? resposta.getString("data") : resposta.getJSONObject("error").getString("message");
    }

    static AgeSignalsResult faixa(Integer inferior, Integer fonte) {
        // ageUpper is fixed at 17, so only the lower bound and source vary between cases.
        return AgeSignalsResult.builder().setAgeLower(inferior).setAgeUpper(17).setAgeRangeSource(fonte).build();
    }

    @Test
    public void registraIdade() {
        assertNotNull(iniciar().getBridge().getPlugin("Idade"));
    }

    @Test
    public void devolveFaixaComTokenDoNonce() throws Exception {
        String dados = "{\"ageLower\":13,\"ageUpper\":17,\"fonte\":\"TIER_B\",\"token\":\"br.com.zalrirex.maomorta:" + NONCE
            + "\",\"pacote\":\"br.com.zalrirex.maomorta\"}";
        assertEquals(dados, consultar(NONCE, 1, faixa(13, 2)));
        // Source 2 gives "fonte":"TIER_B", while source 5 drops the fonte field and leaves
        // everything else unchanged.
        assertEquals(dados.replace("\"fonte\":\"TIER_B\",", ""), consultar(NONCE, 1, faixa(13, 5)));
    }

    @Test
    public void semDadosDeIdadeResolveVazio() throws Exception {
        assertEquals("{}", consultar(NONCE, 2, null));
        assertEquals("{}", consultar(NONCE, null, faixa(null, 1)));
        assertEquals("{}", consultar(NONCE, 1, faixa(null, 1)));
    }

    @Test
    public void falhasRejeitam() throws Exception {
        assertEquals("nonce", consultar(null, null, null));
        assertEquals("idade", consultar(NONCE, null, null));
        // "curto" decodes to fewer than 16 bytes, so the Integridade shadow rejects the request.
        assertEquals("integridade", consultar("curto", 1, faixa(13, 1)));
        PlayStore.idade.setNextAgeSignalsException(new AgeSignalsException(-1));
        assertEquals("idade", consultar(NONCE, 1, null));
    }
}
