/*
 * Drives the quick settings tile services and the activities they open under Robolectric. Each
 * test clicks a tile, then checks the ringer mode, the tile's label and state, or the intent the
 * tile starts. Tile settings are stored with DorleTecActivity.cortinaGuardar, so each test saves
 * them before the click that depends on them. preparar resets the ringer to normal before every
 * test.
 */
package com.dorletec.cad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.dorletec.cad.stubs.ShadowAudioManagerSystem;
import com.dorletec.cad.stubs.ShadowStatusBarManagerTiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 6 to 9: the quick settings tiles and their settings. */
@RunWith(RobolectricTestRunner.class)
public class CortinaTest {

    private Application app;
    private AudioManager audio;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
        // The sound tile's expected next mode, vibrate or silent, is checked from a start of
        // normal, so every test begins there.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    private static <T extends TileService> T cuadro(Class<T> clase) {
        // Creates the service and calls onStartListening, as when the panel is shown, so the
        // tile's label and state can be read after a click.
        T servicio = Robolectric.buildService(clase).create().get();
        servicio.onStartListening();
        return servicio;
    }

    private Intent abierta() {
        // Takes the next activity the application was asked to start, or null if there is none;
        // each call consumes one.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void sonidoPasaAlModoSiguienteDelCiclo() {
        // Without notification policy access the sound tile leaves the mode alone, as the next
        // test shows, so access is granted first.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        CortinaSonido sonido = cuadro(CortinaSonido.class);

        sonido.onClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // With the cycle limited to sonido and silencio, the step from normal goes to silent
        // instead of vibrate, and the tile then shows Silencio as inactive.
        DorleTecActivity.cortinaGuardar(app, "modos", "sonido,silencio");
        sonido.onClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals("Silencio", sonido.getQsTile().getLabel().toString());
        assertEquals(Tile.STATE_INACTIVE, sonido.getQsTile().getState());
    }

    @Test
    public void sonidoSinNoMolestarAbreSuPantalla() {
        DorleTecActivity.cortinaGuardar(app, "modos", "sonido,silencio");

        cuadro(CortinaSonido.class).onClick();

        // Without access the mode stays normal and the tile opens the Do Not Disturb access screen
        // instead.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, abierta().getAction());
    }

    @Test
    public void brujulaYCoordenadaAbrenDorleTecTrasDesbloquear() {
        CortinaBrujula brujula = cuadro(CortinaBrujula.class);
        // On a locked device the click must unlock first, and only then start DorleTecActivity
        // with the tile's name in the ABRIR extra.
        shadowOf(brujula).setLocked(true);
        brujula.onClick();
        Intent abre = abierta();
        assertFalse(brujula.isLocked());
        assertEquals(new ComponentName(app, DorleTecActivity.class), abre.getComponent());
        assertEquals("brujula", abre.getStringExtra(Cortina.ABRIR));

        cuadro(CortinaCoordenada.class).onClick();
        assertEquals("coordenada", abierta().getStringExtra(Cortina.ABRIR));
    }

    @Test
    public void volumenMuestraElPanelDelFlujoGuardado() {
        cuadro(CortinaVolumen.class).onClick();
        Intent abre = abierta();
        assertEquals(new ComponentName(app, CortinaVolumenActividad.class), abre.getComponent());

        // Each pass saves a stream (nothing on the first) and starts the volume activity from the
        // tile's intent; the activity finishes at once. Per the expected panels, nothing saved and
        // "5" both give STREAM_MUSIC, while "4" gives STREAM_ALARM.
        String[] guardado = {null, "4", "5"};
        int[] panel = {AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC};
        for (int i = 0; i < guardado.length; i++) {
            if (guardado[i] != null) DorleTecActivity.cortinaGuardar(app, "flujo", guardado[i]);
            var volumen = Robolectric.buildActivity(CortinaVolumenActividad.class, abre).create().get();
            assertTrue(volumen.isFinishing());
            assertEquals(panel[i], ShadowAudioManagerSystem.panelMostrado());
        }
    }

    @Test
    public void ajustesDesdeElMotor() {
        assertNull(DorleTecActivity.cortinaLeer(app, "modos"));
        DorleTecActivity.cortinaGuardar(app, "modos", "vibracion,silencio");
        assertEquals("vibracion,silencio", DorleTecActivity.cortinaLeer(app, "modos"));

        DorleTecActivity pantalla = Robolectric.buildActivity(DorleTecActivity.class).setup().get();
        assertFalse(DorleTecActivity.cortinaHayNoMolestar(pantalla));
        DorleTecActivity.cortinaPedirNoMolestar(pantalla);
        DorleTecActivity.cortinaAnadir(pantalla, "sonido");
        // The settings intent and the tile request are checked only after the main looper has run
        // its pending work.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(pantalla).getNextStartedActivity().getAction());
        // The recorded request holds the tile's component first and its label second.
        Object[] pedido = ShadowStatusBarManagerTiles.ultimoPedido();
        assertEquals(new ComponentName(app, CortinaSonido.class), pedido[0]);
        assertEquals("Sonido", pedido[1].toString());
    }
}
