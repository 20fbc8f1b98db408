/*
 * Installs a recording default uncaught-exception handler, starts the main activity, and lets a
 * thread named "dibujo" die from a deeply nested exception. It then checks that the handler
 * installed by the start passed the failure on to the earlier one, wrote a report file and
 * appended it to the start log. The next start must show exactly one dialog whose positive button
 * fits in its window and copies the report; a third start shows no new dialog. The system handler
 * is put back in finally whatever fails.
 */
package com.dorletec.cad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: the crash report, from the handler the start installs to the dialog of the next start. */
@RunWith(RobolectricTestRunner.class)
public class CierresTest {

    private static String leer(File archivo) throws Exception {
        return new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.UTF_8);
    }

    /** A failure raised n calls deep, so that its report runs to more than 50 lines. */
    private static IllegalStateException hondo(int n) {
        return n == 0 ? new IllegalStateException("plano roto") : hondo(n - 1);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void unCierreSeGuardaSigueAlAnteriorYSeMuestraUnaVez() throws Exception {
        Thread.UncaughtExceptionHandler delSistema = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> anterior = new ArrayList<>();
        // Set before the activity starts, so it is the earlier handler the start must chain to;
        // the list proves the failure reached it exactly once.
        Thread.setDefaultUncaughtExceptionHandler((hilo, causa) -> anterior.add(causa));
        try {
            Robolectric.buildActivity(DorleTecActivity.class).setup();
            Application app = RuntimeEnvironment.getApplication();
            File registro = new File(app.getExternalFilesDir(null), "arranque.txt");
            // Written after the start, so the report must be added after this existing text rather
            // than replace it.
            Files.write(registro.toPath(), "arranque previo\n".getBytes(StandardCharsets.UTF_8));
            // Fifty nested frames make the stack trace long enough for the line-count assert
            // below; join makes sure the handler has finished before anything is read.
            IllegalStateException fallo = hondo(50);
            Thread dibujo = new Thread(() -> { throw fallo; }, "dibujo");
            dibujo.start();
            dibujo.join();
            assertEquals(List.of(fallo), anterior);

            String detalle = leer(new File(app.getFilesDir(), "ultimo-cierre.txt"));
            assertTrue(detalle, detalle.startsWith("DorleTec CAD 1.0 · Android "));
            assertTrue(detalle, detalle.contains("\nHilo: dibujo\n"
                    + "java.lang.IllegalStateException: plano roto\n\tat "));
            // The log must be exactly the earlier text, then the marker line, then the same report
            // byte for byte.
            assertEquals("arranque previo\nEXCEPCIÓN DE JAVA:\n" + detalle, leer(registro));
            assertTrue(detalle.split("\n").length >= 50);

            Robolectric.buildActivity(DorleTecActivity.class).setup();
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(aviso.isShowing());
            // Runs pending main-looper work so the dialog is laid out and its button has a real
            // height and position.
            shadowOf(Looper.getMainLooper()).idle();
            Button copiar = aviso.getButton(AlertDialog.BUTTON_POSITIVE);
            View ventana = aviso.getWindow().getDecorView();
            int[] dónde = new int[2];
            copiar.getLocationInWindow(dónde);
            assertTrue("alto " + copiar.getHeight(), copiar.getHeight() > 0);
            // On the small 360 by 640 dp screen the button must lie wholly inside the window's
            // height.
            assertTrue(dónde[1] + " en " + ventana.getHeight(),
                    dónde[1] >= 0 && dónde[1] + copiar.getHeight() <= ventana.getHeight());
            copiar.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ClipboardManager portapapeles = app.getSystemService(ClipboardManager.class);
            assertEquals(detalle, portapapeles.getPrimaryClip().getItemAt(0).getText().toString());

            // Robolectric keeps the shown-dialog list across starts, so the count staying at 1
            // means this start showed nothing new.
            Robolectric.buildActivity(DorleTecActivity.class).setup();
            assertEquals(1, ShadowDialog.getShownDialogs().size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(delSistema);
        }
    }
}
