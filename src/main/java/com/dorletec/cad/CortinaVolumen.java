/*
 * Quick settings tile that opens CortinaVolumenActividad through Cortina.abrir, so the system
 * volume panel appears; it always shows itself inactive.
 */
package com.dorletec.cad;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Cuadro de la cortina que abre CortinaVolumenActividad para mostrar el
 * control de volumen del sistema.
 */
public class CortinaVolumen extends TileService {

    @Override
    public void onStartListening() {
        Tile cuadro = getQsTile();
        // getQsTile can return null, so there is nothing to draw.
        if (cuadro == null) return;
        cuadro.setLabel(Cortina.texto(this, "cortina_volumen"));
        cuadro.setIcon(Cortina.icono(this, "cortina_volumen"));
        cuadro.setState(Tile.STATE_INACTIVE);
        cuadro.updateTile();
    }

    @Override
    public void onClick() {
        // Goes through Cortina.abrir, so a locked phone is unlocked first.
        Cortina.abrir(this, new Intent(this, CortinaVolumenActividad.class));
    }
}
