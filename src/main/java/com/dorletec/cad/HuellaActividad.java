/*
 * Shows a biometric prompt and reports success, cancellation or error to DorleTecActivity as
 * "state\ndetail", then finishes. hay lets callers check beforehand whether the device can prompt,
 * with a different test for each API level. onCreate starts pedir, which builds the prompt from
 * the TITULO and TEXTO extras. Every outcome, including the negative button and onDestroy, goes
 * through terminar, whose flag makes only the first one count.
 */
package com.dorletec.cad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.util.Locale;

/**
 * Pide huella, cara u otra biometría con BiometricPrompt (API 28) y le
 * pasa el resultado a DorleTecActivity.
 */
public class HuellaActividad extends Activity {

    /** Extras del intent: título y subtítulo del aviso. */
    static final String TITULO = "titulo";
    static final String TEXTO  = "texto";

    /**
     * Kept so onDestroy can cancel a prompt that is still showing.
     */
    private CancellationSignal cancelar;
    private boolean terminada;

    /** Si el teléfono puede pedir biometría a las apps. */
    static boolean hay(Context appCtx) {
        // BiometricPrompt appeared in API 28, so older versions answer false.
        if (Build.VERSION.SDK_INT < 28) return false;
        // From API 30 the test covers weak biometrics only, the same class that pedir allows with
        // setAllowedAuthenticators.
        if (Build.VERSION.SDK_INT >= 30) {
            BiometricManager gestor = appCtx.getSystemService(BiometricManager.class);
            return gestor != null
                    && gestor.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                            == BiometricManager.BIOMETRIC_SUCCESS;
        }
        // API 29 has only the canAuthenticate overload with no arguments.
        if (Build.VERSION.SDK_INT == 29) {
            BiometricManager gestor = appCtx.getSystemService(BiometricManager.class);
            return gestor != null
                    && gestor.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        // En Android 9 solo se mira si hay lector de huellas.
        return appCtx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        if (Build.VERSION.SDK_INT < 28) {
            // Sin BiometricPrompt no hay nada que pedir.
            terminar("error", t("Este teléfono no tiene huella ni cara para las apps.",
                    "This phone has no fingerprint or face unlock for apps."));
            return;
        }
        pedir();
    }

    private void pedir() {
        String titulo = getIntent().getStringExtra(TITULO);
        String texto  = getIntent().getStringExtra(TEXTO);
        // The title falls back to "DorleTec CAD". BiometricPrompt.Builder requires a negative
        // button, and pressing this one reports "cancelada".
        BiometricPrompt.Builder aviso = new BiometricPrompt.Builder(this)
                .setTitle(titulo != null ? titulo : "DorleTec CAD")
                .setNegativeButton(t("Usar el PIN", "Use the PIN"), getMainExecutor(),
                        (d, btn) -> terminar("cancelada", ""));
        // An empty subtitle is skipped rather than shown blank.
        if (texto != null && !texto.isEmpty()) aviso.setSubtitle(texto);
        if (Build.VERSION.SDK_INT >= 30)
            aviso.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        if (Build.VERSION.SDK_INT >= 29)
            aviso.setConfirmationRequired(false);   // sin confirmar tras reconocer
        // A new signal for each prompt, passed to authenticate so the prompt can be cancelled
        // later.
        cancelar = new CancellationSignal();
        aviso.build().authenticate(cancelar, getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult resultado) {
                        terminar("ok", "");
                    }

                    @Override
                    public void onAuthenticationError(int código, CharSequence msg) {
                        // Que cancele el usuario (10) o el sistema (5) no es un error.
                        boolean negado = código == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                || código == BiometricPrompt.BIOMETRIC_ERROR_CANCELED;
                        // Any other code, such as a lockout, reports "error" with the system
                        // message; cancellations report an empty detail.
                        terminar(negado ? "cancelada" : "error", negado ? "" : String.valueOf(msg));
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Cerrarse a medias cancela el aviso y cuenta como cancelado.
        if (cancelar != null && !terminada) cancelar.cancel();
        // If a callback has already reported, the flag makes this call do nothing; otherwise
        // DorleTecActivity still hears "cancelada" when the activity goes away before any answer.
        terminar("cancelada", "");
        super.onDestroy();
    }

    /** Avisa una sola vez a DorleTecActivity con "estado\ndetalle" y se cierra. */
    private void terminar(String estado, String detalle) {
        if (terminada) return;
        terminada = true;
        try { DorleTecActivity.alTerminarHuella(estado + "\n" + (detalle == null ? "" : detalle)); }
        catch (UnsatisfiedLinkError yaNoEsta) { /* la parte nativa no está cargada */ }
        // finish is skipped when the activity is already finishing, as happens when terminar is
        // reached from onDestroy.
        if (!isFinishing()) finish();
    }

    private static boolean ingles() { return !"es".equals(Locale.getDefault().getLanguage()); }
    private static String t(String es, String en) { return ingles() ? en : es; }
}
