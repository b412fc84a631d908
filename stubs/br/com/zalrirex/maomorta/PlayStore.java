// Stand-in for the Google Play Store service, which can't be had here: Robolectric shadows of the
// two factories that IdadePlugin calls.
package br.com.zalrirex.maomorta;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.tasks.*;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.google.android.play.core.integrity.*;
import java.util.Base64;
import org.robolectric.annotation.*;

public class PlayStore {

    // The library's own fake, which a test fills.
    public static FakeAgeSignalsManager idade = new FakeAgeSignalsManager();

    @Implements(AgeSignalsManagerFactory.class)
    public static class Idade {
        @Implementation
        public static AgeSignalsManager create(Context context) {
            return idade;
        }
    }

    @Implements(IntegrityManagerFactory.class)
    public static class Integridade {
        // Takes a web-safe Base64 nonce of 16 to 500 bytes.
        @Implementation
        public static IntegrityManager create(Context context) {
            return new IntegrityManager() {
                public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest pedido) {
                    try {
                        int tamanho = Base64.getUrlDecoder().decode(pedido.nonce()).length;
                        if (tamanho < 16 || tamanho > 500) throw new IllegalArgumentException("nonce");
                    } catch (IllegalArgumentException erro) {
                        // This stub fails with a plain IllegalArgumentException, while the Play
                        // Integrity API fails with an IntegrityServiceException carrying an error
                        // code.
                        return Tasks.forException(erro);
                    }
                    return Tasks.forResult(new IntegrityTokenResponse() {
                        public String token() {
                            // The token here is only the package name and nonce joined by a colon,
                            // unlike the Play Integrity API, which returns a token issued by
                            // Google's servers.
                            return context.getPackageName() + ":" + pedido.nonce();
                        }

                        public Task<Integer> showDialog(Activity activity, int codigo) {
                            return null;
                        }
                    });
                }

                public Task<Integer> showDialog(IntegrityDialogRequest pedido) {
                    return null;
                }
            };
        }
    }
}
