/*
 * The launcher's part, under Robolectric, for trying the app on this machine: starts
 * DorleTecActivity from its launcher intent and resumes it; given a word (such as brujula) or a
 * URI on the command line, delivers it as a tile or a view intent would. The stand-in engine prints
 * what it hears. Run: mvn -q test-compile exec:exec -Darranque=brujula
 */
package com.dorletec.cad.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dorletec.cad.Cortina;
import com.dorletec.cad.DorleTecActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Arrancar {

    public static void main(String[] args) {
        System.setProperty("dorletec.arranque", String.join(" ", args).trim());
        Result hecho = new JUnitCore().run(Request.method(Arrancar.class, "arrancar"));
        for (Failure f : hecho.getFailures()) System.err.println(f.getTrace());
        System.exit(hecho.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void arrancar() {
        Context app = RuntimeEnvironment.getApplication();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<DorleTecActivity> pantalla =
                Robolectric.buildActivity(DorleTecActivity.class, lanzador).setup();
        String orden = System.getProperty("dorletec.arranque", "");
        if (!orden.isEmpty()) {
            pantalla.newIntent(orden.contains(":")
                    ? new Intent(Intent.ACTION_VIEW, Uri.parse(orden))
                    : new Intent(app, DorleTecActivity.class).putExtra(Cortina.ABRIR, orden));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
