/*
 * Quick settings tile that opens DorleTec on the compass ("brujula") and always shows itself
 * inactive, because it has no on or off state.
 */
package com.dorletec.cad;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Cuadro de la cortina que abre DorleTec en la brújula.
 */
public class CortinaBrujula extends TileService {

    @Override
    public void onStartListening() {
        Tile cuadro = getQsTile();
        // getQsTile can return null, so there is nothing to draw.
        if (cuadro == null) return;
        cuadro.setLabel(Cortina.texto(this, "cortina_brujula"));
        cuadro.setIcon(Cortina.icono(this, "cortina_brujula"));
        cuadro.setState(Tile.STATE_INACTIVE);
        cuadro.updateTile();
    }

    @Override
    public void onClick() {
        Cortina.abrirDorleTec(this, "brujula");
    }
}
