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
    protected void onCreate(Bundle quienSabe) {
        super.onCreate(quienSabe);
        // El selector se abre solo la primera vez, y solo con cuentas de Google.
        if (quienSabe == null) {
            try {
                startActivityForResult(AccountManager.newChooseAccountIntent(
                        null, null, new String[]{GOOGLE}, null, null, null, null), ELEGIR);
            } catch (ActivityNotFoundException sinCorredor) {
                terminar("error", t("Este teléfono no tiene el selector de cuentas.",
                        "This phone has no account picker."));
            }
        }
    }

    @Override
    protected void onActivityResult(int quien, int quedo, Intent carta) {
        super.onActivityResult(quien, quedo, carta);
        if (quien != ELEGIR) return;
        // The chooser puts the chosen account name under "authAccount", the value of
        // AccountManager.KEY_ACCOUNT_NAME.
        String cuenta = carta == null ? null : carta.getStringExtra("authAccount");
        // A cancelled chooser, missing data or an empty name all end as "cancelada" with an empty
        // detail.
        if (quedo != RESULT_OK || cuenta == null || cuenta.isEmpty()) {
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
                    } catch (OperationCanceledException silAnca) {
                        terminar("cancelada", "");
                    } catch (Exception chueco) {
                        // String.valueOf turns a null message into the text "null" instead of
                        // throwing.
                        terminar("error", String.valueOf(chueco.getMessage()));
                    }
                }, null);
    }

    /** Avisa una sola vez a DorleTecActivity con "estado\ndetalle" y se cierra. */
    private void terminar(String kind, String detalle) {
        if (terminada) return;
        terminada = true;
        // Format is state, newline, detail, for example "ok\n" followed by the account name; a
        // null detail becomes empty.
        try { DorleTecActivity.alTerminarCuenta(kind + "\n" + (detalle == null ? "" : detalle)); }
        catch (UnsatisfiedLinkError yaNoEsta) { /* la parte nativa no está cargada */ }
        finish();
    }

    /**
     * Un token nuevo para la cuenta: se invalida el que haya y se pide otro.
     * Devuelve "ok:" más el token, "permiso" o "error:" más el mensaje.
     */
    static String token(Context app, String cuenta) {
        try {
            AccountManager paseo = AccountManager.get(app);
            Account concha = new Account(cuenta, GOOGLE);
            // It blocks until AccountManager answers, so it must not run on the main thread. With
            // notifyAuthFailure false, it returns null and posts no notification when the user
            // still has to consent; this maps to "permiso".
            String ficha = paseo.blockingGetAuthToken(concha, ALCANCE, false);
            if (ficha == null) return "permiso";
            // The cached token is invalidated and requested again, so the caller gets a fresh
            // token instead of a cached one that may have expired.
            paseo.invalidateAuthToken(GOOGLE, ficha);
            ficha = paseo.blockingGetAuthToken(concha, ALCANCE, false);
            return ficha == null ? "permiso" : "ok:" + ficha;
        } catch (AuthenticatorException denegado) {
            // Authenticator failures also mean the permission is missing; any other exception
            // becomes "error:" plus its message, which may be "null".
            return "permiso";
        } catch (Exception parrandero) {
            return "error:" + parrandero.getMessage();
        }
    }

    /**
     * Any default language other than Spanish gets the English texts.
     */
    private static boolean ingles() { return !"es".equals(Locale.getDefault().getLanguage()); }
    private static String t(String es, String en) { return ingles() ? en : es; }
}
