/*
 * Shared helpers for the quick settings tiles and the activities they open. Tile settings are kept
 * as strings in a private SharedPreferences file and parsed here into the ringer-mode cycle used
 * by CortinaSonido and the audio stream used by CortinaVolumenActividad. Labels and icons are
 * looked up by resource name, so the tiles and the add-tile request use the same names. abrir is
 * the one path by which a tile starts an activity, covering the locked screen and the API 34 form.
 * abrirDorleTec adds the ABRIR extra that tells DorleTecActivity which screen to open.
 */
package com.dorletec.cad;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.TileService;

/**
 * Lo común a los cuadros de la cortina de ajustes rápidos: las
 * preferencias, los textos e iconos, y la forma de abrir actividades
 * desde un cuadro.
 */
public final class Cortina {

    /** El extra con el que los cuadros le dicen a DorleTecActivity qué abrir. */
    public static final String ABRIR = "com.dorletec.cad.ABRIR";

    /**
     * Name of the SharedPreferences file read by leer and written by guardar.
     */
    private static final String PREFERENCIAS = "cortina";

    private Cortina() {}

    // ── Preferencias ─────────────────────────────────────────────────────

    static SharedPreferences preferencias(Context app) {
        return app.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key was never saved.
     */
    static String leer(Context app, String clave) {
        return preferencias(app).getString(clave, null);
    }

    static void guardar(Context app, String clave, String valor) {
        // apply writes to disk in the background; a read right after it already sees the new
        // value.
        preferencias(app).edit().putString(clave, valor).apply();
    }

    /**
     * Los modos de timbre por los que pasa CortinaSonido, en el orden de
     * "modos". Con menos de dos válidos, sonido y vibración.
     */
    static int[] modos(Context app) {
        // With nothing saved, the cycle is sound then vibrate.
        String guardado = leer(app, "modos");
        int[] serie = {
                android.media.AudioManager.RINGER_MODE_NORMAL,
                android.media.AudioManager.RINGER_MODE_VIBRATE
        };
        if (guardado == null) return serie;
        String[] etiquetas = {"sonido", "vibracion", "silencio"};
        int[]    valores   = {android.media.AudioManager.RINGER_MODE_NORMAL,
                              android.media.AudioManager.RINGER_MODE_VIBRATE,
                              android.media.AudioManager.RINGER_MODE_SILENT};
        // At most three entries, one per known label.
        int[] armado = new int[3];
        int n = 0;
        // The outer loop runs over the known labels, so the cycle always follows the order sonido,
        // vibracion, silencio, whatever order the saved text uses. A label repeated in the text
        // counts once, and unknown words are ignored. Example: "silencio, sonido" gives [NORMAL,
        // SILENT].
        for (int i = 0; i < 3; i++) {
            for (String nombre : guardado.split(",")) {
                if (nombre.trim().equals(etiquetas[i])) { armado[n++] = valores[i]; break; }
            }
        }
        // One mode cannot be cycled, so a saved "vibracion" alone falls back to the default pair.
        if (n < 2) return serie;
        int[] ciclo = new int[n];
        System.arraycopy(armado, 0, ciclo, 0, n);
        return ciclo;
    }

    /** El flujo de audio que ajusta CortinaVolumenActividad; por defecto, el de música. */
    static int flujo(Context app) {
        String guardado = leer(app, "flujo");
        if (guardado != null) {
            try {
                int v = Integer.parseInt(guardado.trim());
                // Only these four streams are accepted; any other number, or text that is not a
                // number, gives STREAM_MUSIC.
                if (v == android.media.AudioManager.STREAM_MUSIC
                        || v == android.media.AudioManager.STREAM_RING
                        || v == android.media.AudioManager.STREAM_ALARM
                        || v == android.media.AudioManager.STREAM_VOICE_CALL) return v;
            } catch (NumberFormatException ignorar) {}
        }
        return android.media.AudioManager.STREAM_MUSIC;
    }

    // ── "No molestar" ────────────────────────────────────────────────────

    /** Si la app tiene acceso a la política de "No molestar". */
    static boolean hayNoMolestar(Context app) {
        // Without this access, setRingerMode can throw SecurityException, which CortinaSonido
        // answers by opening pantallaDeNoMolestar.
        android.app.NotificationManager gestor = app.getSystemService(
                android.app.NotificationManager.class);
        return gestor != null && gestor.isNotificationPolicyAccessGranted();
    }

    /** La pantalla del sistema para dar el acceso a "No molestar". */
    static Intent pantallaDeNoMolestar() {
        return new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
    }

    // ── Piezas que arman cada cuadro ─────────────────────────────────────

    /** El recurso string con ese nombre, o el propio nombre si no existe. */
    static String texto(Context app, String nombre) {
        // getIdentifier returns 0 for an unknown name, so a missing string shows the raw resource
        // name instead of throwing.
        int id = app.getResources().getIdentifier(nombre, "string", app.getPackageName());
        return id != 0 ? app.getString(id) : nombre;
    }

    static Icon icono(Context app, String nombre) {
        // Looks up the drawable by name in this package's resources.
        int id = app.getResources().getIdentifier(nombre, "drawable", app.getPackageName());
        return Icon.createWithResource(app, id);
    }

    /**
     * Abre la actividad desde el cuadro y recoge la cortina; con el
     * teléfono bloqueado, primero se pide desbloquearlo.
     */
    static void abrir(TileService servicio, Intent intención) {
        // A tile service is not an activity, so the launch needs NEW_TASK.
        intención.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Runnable lanzar = () -> {
            // From API 34 the PendingIntent form is used. With request code 0, one intent for the
            // same component reuses a single PendingIntent, and FLAG_UPDATE_CURRENT replaces its
            // extras, so a new ABRIR value is not lost.
            if (Build.VERSION.SDK_INT >= 34)
                servicio.startActivityAndCollapse(PendingIntent.getActivity(
                        servicio, 0, intención,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            else servicio.startActivityAndCollapse(intención);
        };
        // On a locked phone, unlockAndRun asks for the unlock first and runs the launch only after
        // it.
        if (servicio.isLocked()) servicio.unlockAndRun(lanzar);
        else lanzar.run();
    }

    static void abrirDorleTec(TileService servicio, String orden) {
        // The order string travels as the ABRIR extra, for example "brujula" from CortinaBrujula.
        abrir(servicio, new Intent(servicio, DorleTecActivity.class).putExtra(ABRIR, orden));
    }

    // ── Añadir cuadros desde la app ──────────────────────────────────────

    /**
     * Pide al sistema (Android 13 en adelante) que añada a la cortina el
     * cuadro indicado; los nombres desconocidos no hacen nada.
     */
    static void anadir(android.app.Activity actividad, String cuadro) {
        // requestAddTileService exists from API 33; on earlier versions the call returns quietly.
        if (Build.VERSION.SDK_INT < 33) return;
        Class<?> servicio;
        String nombre;
        switch (cuadro) {
            case "sonido":    servicio = CortinaSonido.class;      nombre = "cortina_sonido";    break;
            case "brujula":   servicio = CortinaBrujula.class;     nombre = "cortina_brujula";   break;
            case "coordenada":servicio = CortinaCoordenada.class;  nombre = "cortina_coordenada";break;
            case "volumen":   servicio = CortinaVolumen.class;     nombre = "cortina_volumen";   break;
            default: return;
        }
        // The request is posted to the UI thread, so this method can be called from any thread.
        actividad.runOnUiThread(() -> {
            android.app.StatusBarManager gestor = actividad.getSystemService(
                    android.app.StatusBarManager.class);
            if (gestor == null) return;
            // The callback ignores the result, so the app is not told whether the user added the
            // tile.
            gestor.requestAddTileService(
                    new ComponentName(actividad, servicio),
                    texto(actividad, nombre),
                    icono(actividad, nombre),
                    actividad.getMainExecutor(),
                    resultado -> { /* el resultado no se usa */ });
        });
    }
}
