/*
 * Checks the account and fingerprint flows end to end. DorleTecActivity starts CuentaActividad or
 * HuellaActividad, and the test plays the account picker, AccountManager or BiometricPrompt
 * through Robolectric shadows. It then reads the callbacks the engine got from Motor's recorded
 * lines. Each result line is the callback name, a space, a status, a literal backslash-n (two
 * characters, not a line break) and a detail. Motor is cleared and a fresh main screen is built
 * before every test, so only that test's callbacks are seen.
 */
package com.dorletec.cad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Jobs 10 and 11: the Google account and biometrics, through Robolectric's own shadows. */
@RunWith(RobolectricTestRunner.class)
public class CuentaHuellaTest {

    /**
     * The only account type the picker may offer; elegir expects exactly this type in the selector
     * intent.
     */
    private static final Account TOPO = new Account("topografia@example.com", "com.google");
    private DorleTecActivity cad;

    @Before
    public void arrancar() throws Exception {
        Motor.borrar();
        cad = Robolectric.buildActivity(DorleTecActivity.class).setup().get();
    }

    /** With activity contexts, each screen has its own AccountManager under Robolectric. */
    private static AccountManager conTopo(Context donde) {
        AccountManager cuentas = AccountManager.get(donde);
        shadowOf(cuentas).addAccount(TOPO);
        return cuentas;
    }

    /**
     * Keeps the recorded lines for one callback, in order; the trailing space stops one name from
     * matching a longer one.
     */
    private static List<String> oido(String callback) throws Exception {
        return Motor.lineas().stream().filter(l -> l.startsWith(callback + " "))
                .collect(Collectors.toList());
    }

    /**
     * Runs the main looper's pending work, which is where results posted back from the screens are
     * delivered.
     */
    private static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine's elegirCuenta, as the screen it opens would be started. */
    private CuentaActividad abrirCuenta() {
        // elegirCuenta must report that it started something, and that something must be
        // CuentaActividad; the test then creates the screen from that same intent.
        assertTrue(DorleTecActivity.elegirCuenta(cad));
        Intent abre = shadowOf(cad).getNextStartedActivity();
        assertEquals(CuentaActividad.class.getName(), abre.getComponent().getClassName());
        return Robolectric.buildActivity(CuentaActividad.class, abre).setup().get();
    }

    private static void elegir(CuentaActividad cuenta, int quedo, String nombre) {
        // CuentaActividad opens the account picker for a result once it is set up, and the
        // picker's intent must allow only Google accounts.
        IntentForResult selector = shadowOf(cuenta).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{"com.google"},
                selector.intent.getStringArrayExtra("allowableAccountTypes"));
        // A null name sends the result with no data, as a cancelled picker would.
        shadowOf(cuenta).receiveResult(selector.intent, quedo, nombre == null ? null
                : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, nombre));
        esperar();
    }

    @Test
    public void elegirCuentaConPermisoDeDriveLlegaAlMotorYCierra() throws Exception {
        CuentaActividad cuenta = abrirCuenta();
        // Caching a token for the Drive scope beforehand lets the permission step succeed without
        // an authenticator.
        conTopo(cuenta).setAuthToken(TOPO, CuentaActividad.ALCANCE, "ficha-drive");
        elegir(cuenta, Activity.RESULT_OK, TOPO.name);

        assertEquals(List.of("alTerminarCuenta ok\\ntopografia@example.com"),
                oido("alTerminarCuenta"));
        // On success the engine hears ok with the account name as detail, and the screen finishes.
        assertTrue(cuenta.isFinishing());
    }

    @Test
    public void selectorCanceladoOSinPermisoDeDrive() throws Exception {
        CuentaActividad cancelada = abrirCuenta();
        elegir(cancelada, Activity.RESULT_CANCELED, null);
        // Cancelling the picker reports cancelada with an empty detail and closes the screen.
        assertTrue(cancelada.isFinishing());

        // The authenticator answers but gives no Drive token.
        CuentaActividad sinFicha = abrirCuenta();
        shadowOf(conTopo(sinFicha)).addAuthenticator("com.google");
        elegir(sinFicha, Activity.RESULT_OK, TOPO.name);

        assertEquals(List.of("alTerminarCuenta cancelada\\n",
                        "alTerminarCuenta error\\nGoogle did not grant the Drive permission."),
                oido("alTerminarCuenta"));
    }

    @Test
    public void sinSelectorDeCuentasEsError() throws Exception {
        // With activity checks on, starting an intent that nothing resolves fails, which plays a
        // phone with no account picker; the screen must still report and close.
        shadowOf(cad.getApplication()).checkActivities(true);
        assertTrue(abrirCuenta().isFinishing());
        assertEquals(List.of("alTerminarCuenta error\\nThis phone has no account picker."),
                oido("alTerminarCuenta"));
    }

    @Test
    public void tokenDeCuentaInvalidaElGuardadoYSinTokenPidePermiso() {
        AccountManager cuentas = conTopo(cad);
        // No cached token and no authenticator to issue one, so the answer is permiso.
        assertEquals("permiso", DorleTecActivity.tokenDeCuenta(cad, TOPO.name));

        cuentas.setAuthToken(TOPO, CuentaActividad.ALCANCE, "ficha-vieja");
        // The cached token is dropped so that a fresh one is asked for; Robolectric's
        // AccountManager has no authenticator to issue one, so the answer is "permiso".
        assertEquals("permiso", DorleTecActivity.tokenDeCuenta(cad, TOPO.name));
        assertNull(cuentas.peekAuthToken(TOPO, CuentaActividad.ALCANCE));

        // Unlike the two cases above, an empty account name does not lead to permiso but to an
        // error string.
        assertTrue(DorleTecActivity.tokenDeCuenta(cad, "").startsWith("error:"));
    }

    private ActivityController<HuellaActividad> pedirHuella() {
        // pedirHuella must report that it started a screen, and the title and subtitle it was
        // given must reach the prompt.
        assertTrue(DorleTecActivity.pedirHuella(cad, "Firmar el plano", "Confirma que eres tú"));
        Intent abre = shadowOf(cad).getNextStartedActivity();
        return Robolectric.buildActivity(HuellaActividad.class, abre).setup();
    }

    @Test
    public void pedirHuellaConElTituloYElExitoLlegaAlMotor() throws Exception {
        assertTrue(DorleTecActivity.hayHuella(cad));
        // hayHuella follows BiometricManager: it is true under Robolectric's default and false
        // once authentication is reported as unavailable.
        ShadowBiometricManager biometria = Shadow.extract(cad.getSystemService(BiometricManager.class));
        biometria.setCanAuthenticate(false);
        assertFalse(DorleTecActivity.hayHuella(cad));

        // The prompt is still started here, even though hayHuella now answers false.
        ActivityController<HuellaActividad> huella = pedirHuella();
        BiometricPrompt aviso = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Firmar el plano", aviso.getTitle());
        assertEquals("Confirma que eres tú", aviso.getSubtitle());
        // Success reports ok with an empty detail and finishes the screen.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        esperar();

        assertEquals(List.of("alTerminarHuella ok\\n"), oido("alTerminarHuella"));
        assertTrue(huella.get().isFinishing());
    }

    @Test
    public void cancelarBloqueoYSalirAntesCuentanUnaVezCadaUno() throws Exception {
        pedirHuella();
        // A user cancel counts as cancelada, not as an error.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado");
        esperar();
        pedirHuella();
        // Lockout is an error whose detail is the prompt's own message.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Demasiados intentos");
        esperar();
        // Closing the screen before any answer also reports cancelada. Each of the three cases
        // must report exactly once, giving three lines, and no prompt may stay current.
        pedirHuella().pause().stop().destroy();
        esperar();

        assertEquals(List.of("alTerminarHuella cancelada\\n",
                        "alTerminarHuella error\\nDemasiados intentos",
                        "alTerminarHuella cancelada\\n"),
                oido("alTerminarHuella"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }
}
