/*
 * Stand-in, under Robolectric, for the system's side of StatusBarManager.requestAddTileService
 * (API 33): Robolectric's ShadowStatusBarManager lacks it, and the real method hands the request
 * to the status bar service, where the user is asked. This keeps the last request (component,
 * label, icon) for the test to read; the user's answer is not modelled. The rest is Robolectric's
 * ShadowStatusBarManager.
 */
package com.dorletec.cad.stubs;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStatusBarManager;

@Implements(StatusBarManager.class)
public class ShadowStatusBarManagerTiles extends ShadowStatusBarManager {

    /** The last request: component, label and icon; null if none. */
    private static Object[] pedido;

    @Implementation(minSdk = 33)
    protected void requestAddTileService(ComponentName componente, CharSequence etiqueta, Icon icono,
            Executor ejecutor, Consumer<Integer> respuesta) {
        pedido = new Object[] {componente, etiqueta, icono};
    }

    public static Object[] ultimoPedido() {
        return pedido;
    }

    @Resetter
    public static void reset() {
        pedido = null;
        ShadowStatusBarManager.reset();
    }
}
