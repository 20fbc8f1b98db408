/*
 * Runs the photo flow. DorleTecActivity.tomarFoto starts FotoActividad, which checks the camera
 * permission, hands the camera app a capture URI and, once the picture is back, reports to the
 * engine as an alTerminarFoto line. The test plays the camera app by writing a JPEG through that
 * URI and delivering the result. It plays MediaStore with the Galeria provider, whose rows and
 * files it inspects after the save. The report arrives from a worker thread, so oido polls for it;
 * Galeria's static maps and Motor are cleared before each test.
 */
package com.dorletec.cad;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 17: tomarFoto opens FotoActividad; the test plays the camera app and the gallery. */
@RunWith(RobolectricTestRunner.class)
public class FotoActividadTest {
    /**
     * Lines of text handed to tomarFoto; the checks below look only at where the stamp lands, not
     * at what it reads.
     */
    private static final String[] LINEAS = {"Punto 1", "X 440000.00 Y 4474000.00"};

    /** The gallery's side of MediaStore: rows of values, each with a file for its bytes. */
    public static class Galeria extends ContentProvider {
        /**
         * Static, so the test can read rows and files after the provider has saved them; the key
         * is the id appended to the inserted URI.
         */
        static final Map<Long, ContentValues> filas = new HashMap<>();
        static final Map<Long, File> ficheros = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            // An id is the row count plus one, so the first insert gets 1, which the test reads
            // back as Galeria.filas.get(1L).
            long id = filas.size() + 1;
            filas.put(id, new ContentValues(v));
            // Each row's bytes go to their own file in the app's files folder, which openFile
            // later opens in the caller's mode.
            ficheros.put(id, new File(getContext().getFilesDir(), "galeria" + id + ".jpg"));
            return ContentUris.withAppendedId(uri, id);
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String modo) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(ficheros.get(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(modo));
        }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
            // Merges the new values, such as the IS_PENDING value the test checks, into the stored
            // row, and always reports one row changed.
            filas.get(ContentUris.parseId(uri)).putAll(v);
            return 1;
        }
        @Override public int delete(Uri uri, String s, String[] a) {
            return filas.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
        }
        /**
         * Queries return null; only insert, openFile, update and delete are served.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<FotoActividad> control;

    @Before
    public void preparar() throws Exception {
        Motor.borrar();
        Galeria.filas.clear();
        Galeria.ficheros.clear();
        // Registers Galeria under MediaStore's authority, so the app's MediaStore calls land here.
        Robolectric.setupContentProvider(Galeria.class, MediaStore.AUTHORITY);
    }

    /** The engine's call: tomarFoto from the main screen, which starts FotoActividad. */
    private FotoActividad abrir() {
        DorleTecActivity cad = Robolectric.buildActivity(DorleTecActivity.class).setup().get();
        // The coordinates 40.4168 and -3.7038 and the altitude 650.25 come back in the EXIF checks
        // below; tomarFoto must report that it started something.
        assertTrue(DorleTecActivity.tomarFoto(cad, LINEAS, true, 3, 0.032f, true, 0xFF2E9BD6,
            40.4168, -3.7038, 650.25, false));
        // The start of FotoActividad is only seen after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent foto = shadowOf(cad).getNextStartedActivity();
        assertEquals(FotoActividad.class.getName(), foto.getComponent().getClassName());
        control = Robolectric.buildActivity(FotoActividad.class, foto).setup();
        return control.get();
    }

    /** 400 x 300, left half red, right half blue, EXIF orientation 90. */
    private static byte[] jpegDeLaCamara(File dir) throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Paints everything blue, then clips to the left 200 columns and paints red, which leaves
        // the left half red and the right half blue.
        c.drawColor(Color.BLUE);
        c.clipRect(0, 0, 200, 300);
        c.drawColor(Color.RED);
        File f = new File(dir, "camara.jpg");
        try (FileOutputStream s = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 95, s); }
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        // Tags the JPEG as turned 90 degrees; the saved photo is expected to have that turn
        // applied to its pixels.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Files.readAllBytes(f.toPath());
    }

    /** The camera app answers; bytes == null writes nothing. Returns what the engine heard. */
    private String camara(FotoActividad foto, int resultado, byte[] bytes) throws Exception {
        IntentForResult pedida = shadowOf(foto).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedida.intent.getAction());
        Uri salida = pedida.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The camera app must be handed exactly this content URI to write into.
        assertEquals("content://com.dorletec.cad.fotos/captura.jpg", salida.toString());
        if (bytes != null)
            try (OutputStream o = app.getContentResolver().openOutputStream(salida)) { o.write(bytes); }
        // The camera app returns no data; the photo exists only behind the URI.
        shadowOf(foto).receiveResult(pedida.intent, resultado, null);
        return oido();
    }

    /** Waits for the worker thread's report, idling the main looper. */
    private static String oido() throws Exception {
        // Polls for up to 20 seconds of wall time in 20 ms steps, idling the looper each round so
        // the posted report can run.
        for (long fin = System.currentTimeMillis() + 20000; System.currentTimeMillis() < fin; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Drops the 15 characters of "alTerminarFoto " and keeps the status and detail.
            for (String l : Motor.lineas()) if (l.startsWith("alTerminarFoto ")) return l.substring(15);
        }
        throw new AssertionError("alTerminarFoto never came");
    }

    /**
     * The thresholds are loose because JPEG compression shifts the colours a little.
     */
    private static boolean rojo(int c) { return Color.red(c) > 200 && Color.blue(c) < 60; }
    private static boolean azul(int c) { return Color.blue(c) > 200 && Color.red(c) < 60; }

    @Test
    public void laFotoSeEstampaEtiquetaYGuardaEnLaGaleria() throws Exception {
        shadowOf(app).grantPermissions(CAMERA);
        FotoActividad foto = abrir();
        String oido = camara(foto, Activity.RESULT_OK, jpegDeLaCamara(app.getCacheDir()));

        // After ok and a literal backslash-n comes the relative path and a name made of eight date
        // digits, an underscore and six time digits; the regex needs four backslashes in source to
        // match one.
        assertTrue(oido, oido.matches("ok\\\\nDCIM/DorleTec/DorleTec_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(foto.isFinishing());
        ContentValues fila = Galeria.filas.get(1L);
        assertEquals("DCIM/DorleTec", fila.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(oido.substring(oido.lastIndexOf('/') + 1), fila.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // IS_PENDING back at 0 shows the row was finished after its bytes were written.
        assertEquals(0, (int) fila.getAsInteger(MediaStore.Images.Media.IS_PENDING));

        File guardada = Galeria.ficheros.get(1L);
        Bitmap b = BitmapFactory.decodeFile(guardada.getAbsolutePath());
        // The camera image was 400 by 300 with a 90 degree tag, so the saved bitmap is upright at
        // 300 by 400.
        assertEquals(300, b.getWidth());
        assertEquals(400, b.getHeight());
        // Turned clockwise: the red left half is now on top, the blue right half below.
        assertTrue(rojo(b.getPixel(150, 50)) && rojo(b.getPixel(290, 190)));
        assertTrue(azul(b.getPixel(150, 250)) && azul(b.getPixel(290, 390)));
        // The bottom 60 rows: the stamp block on the left, the right untouched.
        int[] abajo = new int[300 * 60];
        // Reads rows 340 to 399 across the full 300-pixel width.
        b.getPixels(abajo, 0, 300, 0, 340, 300, 60);
        int tocados = 0, fuera = 0;
        for (int i = 0; i < abajo.length; i++)
            if (!azul(abajo[i])) { if (i % 300 < 120) tocados++; else if (i % 300 >= 200) fuera++; }
        assertTrue("stamped pixels: " + tocados, tocados > 1000);
        assertEquals(0, fuera);

        ExifInterface exif = new ExifInterface(guardada.getAbsolutePath());
        // 40.4168 degrees is 40 degrees plus 0.4168 × 60 ≈ 25.0 minutes, hence 40/1,25/1; the
        // seconds are not checked.
        assertTrue(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE).startsWith("40/1,25/1,"));
        assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        // -3.7038 becomes 3 degrees and 0.7038 × 60 ≈ 42.2 minutes; the minus sign moves into the
        // W reference.
        assertTrue(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE).startsWith("3/1,42/1,"));
        assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        // 650.25 m is stored as the rational 65025/100, with reference 0 for above sea level.
        assertEquals("65025/100", exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
        assertEquals("0", exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
        // The turn is now in the pixels, so the tag must read normal.
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1));
        assertEquals("DorleTec CAD", exif.getAttribute(ExifInterface.TAG_SOFTWARE));

        File cache = new File(app.getCacheDir(), "fotos");
        // Both work files in the cache's fotos folder must be deleted after a save.
        assertFalse(new File(cache, "captura.jpg").exists());
        assertFalse(new File(cache, "estampada.jpg").exists());
    }

    @Test
    public void laCamaraCanceladaOSinFotoEsCancelada() throws Exception {
        shadowOf(app).grantPermissions(CAMERA);
        // A cancelled camera is reported as cancelada even if bytes were written, and the capture
        // file is removed.
        assertEquals("cancelada\\n", camara(abrir(), Activity.RESULT_CANCELED, new byte[]{1, 2, 3}));
        assertFalse(new File(app.getCacheDir(), "fotos/captura.jpg").exists());
        Motor.borrar();
        // An OK result with nothing written also counts as cancelada and adds no gallery row.
        assertEquals("cancelada\\n", camara(abrir(), Activity.RESULT_OK, null));
        assertTrue(Galeria.filas.isEmpty());
    }

    @Test
    public void sinPermisoDeCamaraConExplicacionEsError() throws Exception {
        shadowOf(app).denyPermissions(CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        FotoActividad foto = abrir();
        // Opening without the permission first requests the camera permission.
        assertEquals(CAMERA, shadowOf(foto).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED; with a rationale available, the denial ends the
        // flow as an error.
        foto.onRequestPermissionsResult(2, new String[]{CAMERA}, new int[]{-1});
        assertEquals("error\\nSin permiso de cámara no se puede tomar la foto.", oido());
        assertTrue(foto.isFinishing());
    }

    @Test
    public void denegadoParaSiempreOfreceLosAjustesYAlVolverConcedidoAbreLaCamara() throws Exception {
        shadowOf(app).denyPermissions(CAMERA);
        // With no rationale after a denial, the screen must show a dialog that offers the app's
        // settings instead of failing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        FotoActividad foto = abrir();
        foto.onRequestPermissionsResult(2, new String[]{CAMERA}, new int[]{-1});
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogo.isShowing());
        assertEquals("Abrir los ajustes", dialogo.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ajustes = shadowOf(foto).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajustes.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.dorletec.cad", ajustes.getData().toString());

        shadowOf(app).grantPermissions(CAMERA);
        // The permission is granted while the user is away, so pausing and resuming must now start
        // the camera; camara asserts that request and then cancels it.
        control.pause().resume();
        String oido = camara(foto, Activity.RESULT_CANCELED, null);
        assertEquals("cancelada\\n", oido);
    }
}
