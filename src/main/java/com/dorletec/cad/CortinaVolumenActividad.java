/*
 * Invisible activity that only shows the system volume panel for the stream chosen in
 * Cortina.flujo and then finishes at once.
 */
package com.dorletec.cad;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;

/**
 * Actividad sin interfaz propia: muestra el control de volumen del sistema
 * para el flujo de Cortina.flujo, sin cambiarlo, y se cierra.
 */
public class CortinaVolumenActividad extends Activity {

    @Override
    protected void onCreate(Bundle previo) {
        super.onCreate(previo);
        AudioManager audio = getSystemService(AudioManager.class);
        // ADJUST_SAME with FLAG_SHOW_UI leaves the level as it is and only shows the panel for
        // that stream.
        if (audio != null) audio.adjustStreamVolume(Cortina.flujo(this),
                AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        finish();
        overridePendingTransition(0, 0);   // sin animación
    }
}
