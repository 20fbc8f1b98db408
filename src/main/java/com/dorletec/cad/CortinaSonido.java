/*
 * Quick settings tile that steps the ringer mode through the cycle from Cortina.modos without
 * opening the app, then redraws itself to match the mode. If the change is refused, it opens the
 * Do Not Disturb access screen instead.
 */
package com.dorletec.cad;

import android.media.AudioManager;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Cuadro de la cortina que pasa al siguiente modo de timbre de
 * Cortina.modos sin abrir la app.
 */
public class CortinaSonido extends TileService {

    @Override
    public void onStartListening() {
        pintar();
    }

    @Override
    public void onClick() {
        AudioManager audio = getSystemService(AudioManager.class);
        if (audio == null) return;

        int[] ciclo = Cortina.modos(this);
        int actual = audio.getRingerMode();
        int donde = -1;
        for (int i = 0; i < ciclo.length; i++) {
            if (ciclo[i] == actual) { donde = i; break; }
        }
        // If the current mode is not in the cycle, donde stays -1 and the tile jumps to the first
        // entry. With [NORMAL, VIBRATE] and VIBRATE current, (1+1)%2 = 0 goes back to NORMAL.
        int siguiente = ciclo[(donde + 1) % ciclo.length];

        try {
            audio.setRingerMode(siguiente);
        } catch (SecurityException siMeNiegan) {
            // Sin acceso a "No molestar" el modo no cambia: se abre la
            // pantalla donde se concede.
            Cortina.abrir(this, Cortina.pantallaDeNoMolestar());
            return;
        }
        // Redraws only after a change that worked, reading the mode back from AudioManager.
        pintar();
    }

    private void pintar() {
        Tile cuadro = getQsTile();
        AudioManager audio = getSystemService(AudioManager.class);
        if (cuadro == null || audio == null) return;

        // Label and icon follow the real ringer mode, which may be outside the configured cycle.
        int modo = audio.getRingerMode();
        String etiqueta;
        String icono;
        switch (modo) {
            case AudioManager.RINGER_MODE_SILENT:
                etiqueta = "cortina_silencio";  icono = "cortina_silencio";  break;
            case AudioManager.RINGER_MODE_VIBRATE:
                // The vibrate icon name differs from its label name.
                etiqueta = "cortina_vibracion"; icono = "cortina_vibrar";    break;
            default:
                etiqueta = "cortina_con_sonido";icono = "cortina_sonido";    break;
        }
        cuadro.setLabel(Cortina.texto(this, etiqueta));
        // Encendido mientras suena o vibra; apagado en silencio.
        cuadro.setState(modo != AudioManager.RINGER_MODE_SILENT
                ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        // El subtítulo solo existe desde Android 10.
        if (Build.VERSION.SDK_INT >= 29) {
            cuadro.setSubtitle(Cortina.texto(this, "cortina_sonido"));
        }
        cuadro.setIcon(Cortina.icono(this, icono));
        cuadro.updateTile();
    }
}
