/*
 * Drives the static helpers of DorleTecActivity under Robolectric and checks what they hand to
 * Android: chooser intents and content URIs for sharing, a print job with its adapter and proposed
 * paper, a browser intent, the installer or permission screen for an APK, and the light system-bar
 * flags. A proxy registered as the print service records every call by name with its arguments in
 * oido, and oyo reads them back, so a test can drive the returned adapter through layout and write
 * as the print system would.
 */
package com.dorletec.cad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.ILayoutResultCallback;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.IWriteResultCallback;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintDocumentInfo;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.WindowInsetsController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** Jobs 14 to 16: share, print, link, APK install and light bars, as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class CompartirImprimirTest {

    /**
     * Every shared or installed file is expected under this content authority, followed by its
     * display name.
     */
    private static final String AUTORIDAD = "content://com.dorletec.cad.compartidos/";

    private Activity actividad;
    private ContentResolver resolver;
    /** What the stand-in spooler heard: { method name, arguments }. */
    private final List<Object[]> oido = new ArrayList<>();

    @Before
    public void preparar() throws Exception {
        Motor.borrar();
        // Robolectric has no print spooler: the test plays its part, a print service that keeps
        // the job it is handed (the adapter, as the print system gets it, and the proposed paper).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        // The printing feature is turned on first; the proxy registered under "print" then
        // receives every PrintManager call, so nothing leaves the test.
        ShadowServiceManager.addBinderService("print", IPrintManager.class, oyente(IPrintManager.class));
        actividad = Robolectric.buildActivity(DorleTecActivity.class).setup().get();
        resolver = actividad.getContentResolver();
    }

    /** Records each call, answers null (or false). */
    @SuppressWarnings("unchecked")
    private <T> T oyente(Class<T> interfaz) {
        // One handler serves any interface, so the same recorder is used for the print manager and
        // both result callbacks.
        return (T) Proxy.newProxyInstance(interfaz.getClassLoader(), new Class<?>[] { interfaz }, (p, m, a) -> {
            oido.add(new Object[] { m.getName(), a });
            // Methods returning primitive boolean cannot take null, so those get false to avoid an
            // unboxing failure.
            return m.getReturnType() == boolean.class ? false : null;
        });
    }

    /**
     * Returns the argument array of the first recorded call with that name; later calls of the
     * same name are ignored.
     */
    private Object[] oyo(String metodo) {
        for (Object[] o : oido) {
            if (o[0].equals(metodo)) {
                return (Object[]) o[1];
            }
        }
        throw new AssertionError(metodo + " not heard");
    }

    private File archivo(String nombre, String contenido) throws Exception {
        File f = new File(actividad.getFilesDir(), nombre);
        Files.write(f.toPath(), contenido.getBytes("UTF-8"));
        return f;
    }

    private String leer(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Sharing goes through a chooser, so the real request is the intent inside its EXTRA_INTENT.
     */
    private Intent elegido() {
        Intent selector = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        return selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void compartirUnArchivoLoSirveCompartidosSoloParaLeer() throws Exception {
        File plano = archivo("origen.pdf", "%PDF-1.4 plano");
        // The display name "Plano.PDF" differs from the file name "origen.pdf"; the URI and the
        // cursor must carry the display name.
        assertTrue(DorleTecActivity.compartir(actividad, null, plano.getPath(), "Plano.PDF", "application/pdf", "Enviar"));

        Intent envio = elegido();
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(AUTORIDAD + "Plano.PDF", uri.toString());
        assertTrue((envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        assertEquals("%PDF-1.4 plano", leer(uri));
        assertEquals("application/pdf", resolver.getType(uri));
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Plano.PDF", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // "%PDF-1.4 plano" is 8 + 1 + 5 = 14 bytes in UTF-8, which the size column must
            // report.
            assertEquals(14, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void unUriQueSaleDeLaCarpetaSeRechaza() throws Exception {
        // A file sits beside the compartir folder in the cache dir; an encoded "../" and a bare
        // ".." both point out of the folder and must be neither opened nor queried.
        new File(actividad.getCacheDir(), "compartir").mkdirs();
        Files.write(new File(actividad.getCacheDir(), "secreto").toPath(), new byte[] { 1 });
        Uri fuera = Uri.parse(AUTORIDAD + "..%2Fsecreto");
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(fuera));
        assertNull(resolver.query(fuera, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(AUTORIDAD + "..")));
    }

    @Test
    public void compartirVariosComparteLosDos() throws Exception {
        String a = archivo("a.txt", "uno").getPath(), b = archivo("b.txt", "dos").getPath();
        // The first array holds a null and an empty entry; both files must still be shared.
        assertTrue(DorleTecActivity.compartirVarios(actividad, new String[] { null, "" }, new String[] { a, b },
                new String[] { "a.txt", "b.txt" }, "text/plain", "Enviar"));

        Intent envio = elegido();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, envio.getAction());
        ArrayList<Uri> uris = envio.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, uris.size());
        // Both URIs must also appear in the ClipData, two items, alongside the EXTRA_STREAM list.
        assertEquals(2, envio.getClipData().getItemCount());
        // The second copy does not empty the folder: both stay readable.
        assertEquals("uno", leer(uris.get(0)));
        assertEquals("dos", leer(uris.get(1)));
    }

    @Test
    public void imprimirPdfEntregaElTrabajoYElAdaptadorEscribeElPdfEntero() throws Exception {
        // With 64 KiB chunks the copy ends with a partial chunk of 150000 − 131072 = 18928 bytes,
        // which must also arrive.
        byte[] pdf = new byte[150_000]; // more than two 64 KiB chunks
        for (int i = 0; i < pdf.length; i++) {
            pdf[i] = (byte) (i * 31);
        }
        File origen = new File(actividad.getFilesDir(), "hoja.pdf");
        Files.write(origen.toPath(), pdf);

        // 210 by 297 mm is expected to map onto the standard A4 size in portrait.
        assertTrue(DorleTecActivity.imprimirPdf(actividad, origen.getPath(), "Hoja", 210, 297));
        shadowOf(Looper.getMainLooper()).idle();
        // The print call's arguments are read by position: the job name, the adapter and the
        // proposed attributes.
        Object[] trabajo = oyo("print");
        assertEquals("Hoja", trabajo[0]);
        assertEquals(MediaSize.ISO_A4.getId(), ((PrintAttributes) trabajo[2]).getMediaSize().getId());
        assertTrue(((PrintAttributes) trabajo[2]).getMediaSize().isPortrait());

        IPrintDocumentAdapter adaptador = (IPrintDocumentAdapter) trabajo[1];
        PrintAttributes a4 = (PrintAttributes) trabajo[2];
        adaptador.start();
        // No previous attributes and sequence 1; the second argument of onLayoutFinished must be
        // true, meaning the content changed.
        adaptador.layout(null, a4, oyente(ILayoutResultCallback.class), null, 1);
        shadowOf(Looper.getMainLooper()).idle();
        PrintDocumentInfo info = (PrintDocumentInfo) oyo("onLayoutFinished")[0];
        assertEquals("Hoja", info.getName());
        assertEquals(true, oyo("onLayoutFinished")[1]);

        File destino = new File(actividad.getCacheDir(), "cola.pdf");
        // Only page 0 is requested, with sequence 2; the adapter must still answer ALL_PAGES and
        // write the whole file.
        adaptador.write(new PageRange[] { new PageRange(0, 0) }, ParcelFileDescriptor.open(destino,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE),
                oyente(IWriteResultCallback.class), 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new PageRange[] { PageRange.ALL_PAGES }, (PageRange[]) oyo("onWriteFinished")[0]);
        assertArrayEquals(pdf, Files.readAllBytes(destino.toPath()));
    }

    @Test
    public void elPapelPropuestoEsDeSerieApaisadoOAMedida() {
        // The file is never created: the job is handed over regardless, and only the proposed
        // paper is read from the first and second recorded calls.
        DorleTecActivity.imprimirPdf(actividad, "x.pdf", "Apaisada", 297, 210);
        DorleTecActivity.imprimirPdf(actividad, "x.pdf", "Grande", 500, 700);
        shadowOf(Looper.getMainLooper()).idle();

        MediaSize apaisada = ((PrintAttributes) ((Object[]) oido.get(0)[1])[2]).getMediaSize();
        assertEquals(MediaSize.ISO_A4.getId(), apaisada.getId());
        // 297 by 210 mm is A4 turned sideways, so the id stays ISO A4 with landscape orientation.
        assertFalse(apaisada.isPortrait());
        MediaSize grande = ((PrintAttributes) ((Object[]) oido.get(1)[1])[2]).getMediaSize();
        assertEquals("500 × 700 mm", grande.getLabel(actividad.getPackageManager()));
        // 500 / 25.4 = 19.685 in gives 19685 mils wide, and 700 / 25.4 = 27.559 in gives 27559
        // mils high.
        assertEquals(Math.round(500 / 25.4 * 1000), grande.getWidthMils());
        assertEquals(Math.round(700 / 25.4 * 1000), grande.getHeightMils());
    }

    @Test
    public void abrirEnlaceAbreUnNavegadorOFalseSinNinguno() {
        assertTrue(DorleTecActivity.abrirEnlace(actividad, "https://example.org/ayuda"));
        Intent ver = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertTrue(ver.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.org/ayuda", ver.getDataString());

        // With activity checking on, a start that no installed activity resolves fails, so the
        // helper must report false.
        shadowOf(actividad.getApplication()).checkActivities(true);
        assertFalse(DorleTecActivity.abrirEnlace(actividad, "https://example.org/ayuda"));
    }

    @Test
    public void instalarApkPidePermisoOLanzaElInstaladorSobreUnaCopia() throws Exception {
        String apk = archivo("nueva.apk", "PK apk").getPath();
        PackageManager pm = actividad.getPackageManager();

        shadowOf(pm).setCanRequestPackageInstalls(false);
        // Without permission to install packages the result is 1 and the settings screen for this
        // package opens.
        assertEquals(1, DorleTecActivity.instalarApk(actividad, apk));
        Intent permiso = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permiso.getAction());
        assertEquals("package:com.dorletec.cad", permiso.getDataString());

        shadowOf(pm).setCanRequestPackageInstalls(true);
        // With permission the result is 0 and the installer gets a readable URI under the same
        // authority serving the file content.
        assertEquals(0, DorleTecActivity.instalarApk(actividad, apk));
        Intent instalar = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalar.getAction());
        assertEquals("application/vnd.android.package-archive", instalar.getType());
        assertEquals(AUTORIDAD + "nueva.apk", instalar.getDataString());
        assertTrue((instalar.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("PK apk", leer(instalar.getData()));

        // A path that does not exist gives -1.
        assertEquals(-1, DorleTecActivity.instalarApk(actividad, apk + ".no"));
    }

    @Test
    public void barrasClarasPoneYQuitaLasDosBanderas() {
        int ambas = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        WindowInsetsController mando = actividad.getWindow().getInsetsController();

        // Both the status-bar and navigation-bar light flags must be set together and cleared
        // together, checked through a mask.
        DorleTecActivity.barrasClaras(actividad, true);
        assertEquals(ambas, mando.getSystemBarsAppearance() & ambas);
        DorleTecActivity.barrasClaras(actividad, false);
        assertEquals(0, mando.getSystemBarsAppearance() & ambas);
    }
}
