/*
 * Stand-in, under Robolectric, for the system's side of TileService.startActivityAndCollapse
 * (PendingIntent), the form used from API 34: Robolectric's ShadowTileService has only the Intent
 * form, and the real method calls into the status bar service, which is null there. As the system
 * does, this sends the PendingIntent, so the activity it names is started. The rest is
 * Robolectric's ShadowTileService (setLocked, unlockAndRun, getQsTile).
 */
package com.dorletec.cad.stubs;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowTileServiceLaunch extends ShadowTileService {

    @Implementation(minSdk = 34)
    protected void startActivityAndCollapse(PendingIntent pendiente) {
        try {
            pendiente.send();
        } catch (PendingIntent.CanceledException cancelado) {
            throw new IllegalStateException(cancelado);
        }
    }
}
