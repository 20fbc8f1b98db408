package com.dorletec.cad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowDialog;

/** Job 2: the crash report, from the handler the start installs to the dialog of the next start. */
@RunWith(RobolectricTestRunner.class)
public class CierresTest {

    private static String leer(File archivo) throws Exception {
        return new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void unCierreSeGuardaSigueAlAnteriorYSeMuestraUnaVez() throws Exception {
        Thread.UncaughtExceptionHandler delSistema = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> anterior = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((hilo, causa) -> anterior.add(causa));
        try {
            Robolectric.buildActivity(DorleTecActivity.class).setup();
            Application app = RuntimeEnvironment.getApplication();
            File registro = new File(app.getExternalFilesDir(null), "arranque.txt");
            Files.write(registro.toPath(), "arranque previo\n".getBytes(StandardCharsets.UTF_8));
            IllegalStateException fallo = new IllegalStateException("plano roto");
            Thread dibujo = new Thread(() -> { throw fallo; }, "dibujo");
            dibujo.start();
            dibujo.join();
            assertEquals(List.of(fallo), anterior);

            String detalle = leer(new File(app.getFilesDir(), "ultimo-cierre.txt"));
            assertTrue(detalle, detalle.startsWith("DorleTec CAD 1.0 · Android "));
            assertTrue(detalle, detalle.contains("\nHilo: dibujo\n"
                    + "java.lang.IllegalStateException: plano roto\n\tat "));
            assertEquals("arranque previo\nEXCEPCIÓN DE JAVA:\n" + detalle, leer(registro));

            Robolectric.buildActivity(DorleTecActivity.class).setup();
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(aviso.isShowing());
            aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ClipboardManager tabla = app.getSystemService(ClipboardManager.class);
            assertEquals(detalle, tabla.getPrimaryClip().getItemAt(0).getText().toString());

            Robolectric.buildActivity(DorleTecActivity.class).setup();
            assertEquals(1, ShadowDialog.getShownDialogs().size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(delSistema);
        }
    }
}
