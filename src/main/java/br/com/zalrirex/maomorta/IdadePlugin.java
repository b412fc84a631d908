/*
 * Asks Google Play's Age Signals API for the user's age range and, when a lower bound exists,
 * pairs it with a Play Integrity token bound to the caller's nonce. Three asynchronous tasks chain
 * in order: the access request, the age check, then the token request, each started only from the
 * previous one's success listener. Failures reject with a short code, while unshared or missing
 * age data resolves with an empty object.
 */
package br.com.zalrirex.maomorta;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.model.AgeRangeSource;
import com.google.android.play.agesignals.model.AgeSignalsStatus;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;

@CapacitorPlugin(name = "Idade")
public class IdadePlugin extends Plugin {

    // Maps the numeric age range source to a tier label.
    private static String fonte(Integer origem) {
        if (origem == null) return null;
        // Reached only with a non-null source; any value matching no tier also yields null.
        if (origem == AgeRangeSource.TIER_A) return "TIER_A";
        if (origem == AgeRangeSource.TIER_B) return "TIER_B";
        if (origem == AgeRangeSource.TIER_C) return "TIER_C";
        if (origem == AgeRangeSource.TIER_D) return "TIER_D";
        return null;
    }

    @PluginMethod
    public void consultar(PluginCall call) {
        String nonce = call.getString("nonce");
        // A missing nonce rejects before any Play service is contacted, because the integrity
        // request needs it.
        if (nonce == null) {
            call.reject("nonce");
            return;
        }

        AgeSignalsManager manager = AgeSignalsManagerFactory.create(getContext().getApplicationContext());
        manager.requestAgeSignalsAccess(AgeSignalsAccessRequest.builder().setActivity(getActivity()).build())
            .addOnSuccessListener(estado -> {
                Integer status = estado.ageSignalsStatus();
                // Only SHARED lets the age check proceed.
                if (status != null && status == AgeSignalsStatus.SHARED) {
                    manager.checkAgeSignals(AgeSignalsRequest.builder().build())
                        .addOnSuccessListener(resultado -> {
                            // Without a lower bound there is no age to report, so the integrity
                            // token is never requested.
                            if (resultado.ageLower() == null) {
                                call.resolve(new JSObject());
                                return;
                            }

                            // The token is requested only after the age result is in hand, so both
                            // go back in one resolve.
                            IntegrityManagerFactory.create(getContext().getApplicationContext())
                                .requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonce).build())
                                .addOnSuccessListener(resposta -> {
                                    JSObject dados = new JSObject();
                                    dados.put("ageLower", resultado.ageLower());
                                    dados.put("ageUpper", resultado.ageUpper());
                                    dados.put("fonte", fonte(resultado.ageRangeSource()));
                                    dados.put("token", resposta.token());
                                    dados.put("pacote", getContext().getPackageName());
                                    call.resolve(dados);
                                })
                                .addOnFailureListener(erro -> call.reject("integridade"));
                        })
                        .addOnFailureListener(erro -> call.reject("idade"));
                } else {
                    // Not sharing is answered with an empty object rather than a rejection, so
                    // callers can tell it apart from a failure.
                    call.resolve(new JSObject());
                }
            })
            .addOnFailureListener(erro -> call.reject("idade"));
    }
}
