/*
 * Lets the user pick a Google account and obtain for it an OAuth token with the Drive file scope,
 * then reports the outcome to DorleTecActivity as two lines of text. onCreate opens the system
 * account chooser once. onActivityResult takes the chosen name and calls getAuthToken with this
 * activity, so a consent screen can appear. The callback maps success, cancellation and errors
 * onto terminar, which reports once and finishes. token is separate and blocking: it gets a fresh
 * token for an account already chosen.
 */
package com.dorletec.cad;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;

/**
 * Elige una cuenta de Google y pide para ella el permiso de Drive; el
 * resultado se le pasa a DorleTecActivity.
 */
public class CuentaActividad extends Activity {

    /** El alcance OAuth de Google Drive que se pide. */
    static final String ALCANCE = "oauth2:https://www.googleapis.com/auth/drive.file";
    /**
     * Google account type, used both to filter the chooser and to build Account objects.
     */
    static final String GOOGLE = "com.google";

    /** Código de petición del selector de cuentas. */
    private static final int ELEGIR = 1;

    /**
     * Set by the first terminar, so only the first outcome reaches DorleTecActivity.
     */
    private boolean terminada;

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        // El selector se abre solo la primera vez, y solo con cuentas de Google.
        if (guardado == null) {
            try {
                startActivityForResult(AccountManager.newChooseAccountIntent(
                        null, null, new String[]{GOOGLE}, null, null, null, null), ELEGIR);
            } catch (ActivityNotFoundException sinSelector) {
                terminar("error", t("Este teléfono no tiene el selector de cuentas.",
                        "This phone has no account picker."));
            }
        }
    }

    @Override
    protected void onActivityResult(int peticion, int resultado, Intent datos) {
        super.onActivityResult(peticion, resultado, datos);
        if (peticion != ELEGIR) return;
        // The chooser puts the chosen account name under AccountManager.KEY_ACCOUNT_NAME.
        String cuenta = datos == null ? null : datos.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        // A cancelled chooser, missing data or an empty name all end as "cancelada" with an empty
        // detail.
        if (resultado != RESULT_OK || cuenta == null || cuenta.isEmpty()) {
            terminar("cancelada", "");
            return;
        }
        // Si hace falta consentimiento, AccountManager lo pide con esta actividad.
        AccountManager.get(this).getAuthToken(new Account(cuenta, GOOGLE), ALCANCE, null, this,
                futuro -> {
                    try {
                        String ficha = futuro.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                        // On success only the account name is passed on; the token obtained here
                        // is not kept.
                        if (ficha != null) terminar("ok", cuenta);
                        else terminar("error", t("Google no dio el permiso de Drive.",
                                "Google did not grant the Drive permission."));
                    } catch (OperationCanceledException e) {
                        terminar("cancelada", "");
                    } catch (Exception e) {
                        // String.valueOf turns a null message into the text "null" instead of
                        // throwing.
                        terminar("error", String.valueOf(e.getMessage()));
                    }
                }, null);
    }

    /** Avisa una sola vez a DorleTecActivity con "estado\ndetalle" y se cierra. */
    private void terminar(String estado, String detalle) {
        if (terminada) return;
        terminada = true;
        // Format is state, newline, detail, for example "ok\n" followed by the account name; a
        // null detail becomes empty.
        try { DorleTecActivity.alTerminarCuenta(estado + "\n" + (detalle == null ? "" : detalle)); }
        catch (UnsatisfiedLinkError yaNoEsta) { /* la parte nativa no está cargada */ }
        finish();
    }

    /**
     * Un token nuevo para la cuenta: se invalida el que haya y se pide otro.
     * Devuelve "ok:" más el token, "permiso" o "error:" más el mensaje.
     */
    static String token(Context app, String cuenta) {
        try {
            AccountManager gestor = AccountManager.get(app);
            Account cuentaGoogle = new Account(cuenta, GOOGLE);
            // It blocks until AccountManager answers, so it must not run on the main thread. With
            // notifyAuthFailure false, it returns null and posts no notification when the user
            // still has to consent; this maps to "permiso".
            String ficha = gestor.blockingGetAuthToken(cuentaGoogle, ALCANCE, false);
            if (ficha == null) return "permiso";
            // The cached token is invalidated and requested again, so the caller gets a fresh
            // token instead of a cached one that may have expired.
            gestor.invalidateAuthToken(GOOGLE, ficha);
            ficha = gestor.blockingGetAuthToken(cuentaGoogle, ALCANCE, false);
            return ficha == null ? "permiso" : "ok:" + ficha;
        } catch (AuthenticatorException denegado) {
            // Authenticator failures also mean the permission is missing; any other exception
            // becomes "error:" plus its message, which may be "null".
            return "permiso";
        } catch (Exception e) {
            return "error:" + e.getMessage();
        }
    }

    /**
     * Any default language other than Spanish gets the English texts.
     */
    private static boolean ingles() { return !"es".equals(Locale.getDefault().getLanguage()); }
    private static String t(String es, String en) { return ingles() ? en : es; }
}
