/*
 * Takes a photo through an external camera app, draws a block of caller-supplied text lines into
 * its pixels, writes position, altitude and time into its EXIF, and copies the result into a DCIM
 * gallery folder. Control runs from onCreate through the permission checks, possibly out to the
 * system app settings and back through onResume, to abrirCamara, which points the camera at a
 * cache file served by the nested Temporal provider. onActivityResult then hands off to a worker
 * thread that decodes and straightens the photo (leerDerecha), stamps it (estampar), re-encodes
 * it, tags it (escribirExif) and publishes it (guardarEnGaleria). Every path ends in terminar,
 * which reports one status line and finishes the activity.
 */
package com.dorletec.cad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Toma una foto con la cámara y le dibuja encima, ya en los píxeles, las
 * líneas recibidas en el intent (las coordenadas y lo que acompañe). En
 * el EXIF de esa misma foto se escriben coordenadas, cota y fecha. La
 * foto acaba, estampada, en la galería del teléfono como un JPEG más.
 *
 * <p>Las líneas llegan ya formateadas: aquí solo se dibuja texto.
 */
public class FotoActividad extends Activity {
    /**
     * Intent extra keys read by estampar and escribirExif: LINEAS is the string array drawn, one
     * entry per row. LAT, LON and ALTURA are doubles whose absence reads as NaN, so those EXIF
     * tags are skipped. TITULO is a boolean that makes the first row bold and 1.15 times larger,
     * and ESCALA is the letter size as a fraction of the shorter side.
     */
    static final String LINEAS = "lineas";
    static final String LAT = "lat", LON = "lon", ALTURA = "altura";
    static final String TITULO = "titulo";
    /**
     * Defaults to 3 (bottom left). Column is pos % 3 and row is pos >= 3, so 4 means bottom centre
     * and 2 means top right.
     */
    static final String POSICION = "posicion"; // 0-5: 3x2 sobre la foto
    static final String ESCALA = "escala";
    /**
     * FONDO defaults to true and draws a rounded box; false draws a shadow under the letters
     * instead. ACENTO is the bar colour, and its alpha byte is always forced to opaque.
     */
    static final String FONDO = "fondo";
    static final String ACENTO = "acento";
    /**
     * INGLES picks the English text of every message shown or reported, through t().
     */
    static final String INGLES = "ingles";

    /** Carpeta bajo DCIM donde quedan las fotos tomadas desde la app. */
    private static final String CARPETA = "DorleTec";
    /**
     * Request codes that tell onActivityResult and onRequestPermissionsResult which call they are
     * answering; other codes are ignored.
     */
    private static final int PEDIR_FOTO = 1;
    private static final int PEDIR_PERMISOS = 2;
    /** Mayor lado que se decodifica: por encima de esto el bitmap se
        muestrea. */
    private static final int LADO_MAXIMO = 4096;
    /** Clave del estado guardado con la ruta de {@link #temporal}. */
    private static final String GUARDADO = "temporal";

    /**
     * Saved-state key for enLosAjustes, kept separate from GUARDADO so both survive recreation.
     */
    private static final String EN_LOS_AJUSTES = "ajustes";

    /** Donde la cámara escribe la foto: un fichero del caché de la app,
        servido por {@link Temporal}. */
    private File temporal;
    /**
     * Set by the first call to terminar; later calls return at once, so the status is reported and
     * finish() called only once.
     */
    private boolean terminada;
    /** True mientras se está en los ajustes concediendo el permiso: al
        volver, onResume decide si se sigue o se cierra. */
    private boolean enLosAjustes;

    /**
     * On a fresh start, permissions are requested or the camera opened straight away. On
     * recreation only the saved state is restored, and nothing is relaunched, because the camera
     * request or the settings visit is already pending and will come back to onActivityResult or
     * onResume.
     */
    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        if (estado != null) {
            String ruta = estado.getString(GUARDADO);
            temporal = ruta != null ? new File(ruta) : null;
            // Un giro de pantalla entre los ajustes y el resume perdería
            // el recordatorio de abrir la cámara.
            enLosAjustes = estado.getBoolean(EN_LOS_AJUSTES, false);
        } else {
            String[] faltan = permisosQueFaltan();
            if (faltan.length > 0) requestPermissions(faltan, PEDIR_PERMISOS);
            else abrirCamara();
        }
    }

    /**
     * Saves the capture path so that onActivityResult can still find the photo if the activity was
     * recreated while the camera app was in front.
     */
    @Override
    protected void onSaveInstanceState(Bundle estado) {
        super.onSaveInstanceState(estado);
        if (temporal != null) estado.putString(GUARDADO, temporal.getAbsolutePath());
        estado.putBoolean(EN_LOS_AJUSTES, enLosAjustes);
    }

    private boolean ingles() {
        return getIntent().getBooleanExtra(INGLES, false);
    }

    /**
     * Returns the Spanish or the English text depending on the INGLES extra, which is read again
     * from the intent on each call.
     */
    private String t(String es, String en) {
        return ingles() ? en : es;
    }

    /** Permisos que faltan: la cámara siempre, y el almacenamiento solo
        antes de Android 10. */
    private String[] permisosQueFaltan() {
        // CAMERA is always checked and added first, so whenever it is missing it sits at index 0;
        // onRequestPermissionsResult relies on that order.
        List<String> faltan = new ArrayList<String>();
        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
            faltan.add(android.Manifest.permission.CAMERA);
        // Storage is only requested below API 29, matching guardarEnGaleria, which writes the file
        // directly only on those versions and goes through MediaStore otherwise.
        if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            faltan.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return faltan.toArray(new String[0]);
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] permisos,
                                           int[] resultados) {
        // The permission arrays passed in are never read; the decision is taken from the current
        // state of each permission.
        if (codigo != PEDIR_PERMISOS) return;
        // No manda lo que responde el diálogo, sino qué falta ahora.
        String[] faltan = permisosQueFaltan();
        if (faltan.length == 0) { abrirCamara(); return; }
        // Because CAMERA is always listed first, a first entry other than CAMERA means the camera
        // was granted and only storage is still missing.
        if (!android.Manifest.permission.CAMERA.equals(faltan[0])) {
            // Hay cámara pero no almacenamiento: no se podría guardar.
            terminar("error", t(
                "Sin permiso de almacenamiento no se puede guardar en la galería.",
                "Without storage permission it cannot be saved to the gallery."));
            return;
        }
        // Negado sin "no volver a preguntar": se respeta y se cierra.
        if (shouldShowRequestPermissionRationale(
                android.Manifest.permission.CAMERA)) {
            terminar("error", t("Sin permiso de cámara no se puede tomar la foto.",
                "Without camera permission the photo cannot be taken."));
        } else {
            ofrecerLosAjustes();
        }
    }

    /** Denegado sin que el sistema deje preguntar más: la única salida es
        concederlo desde los ajustes de la app. */
    private void ofrecerLosAjustes() {
        // Every button or cancel path ends in terminar, except a successful jump to the settings
        // screen, which leaves the activity alive for onResume to decide.
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(t("Permiso de cámara", "Camera permission"))
            .setMessage(t("El permiso de cámara está denegado. Para tomar "
                    + "la foto, concédelo en los ajustes de DorleTec CAD, "
                    + "en Permisos › Cámara, y vuelve.",
                "The camera permission is denied. To take the photo, "
                    + "allow it in the DorleTec CAD settings, under "
                    + "Permissions › Camera, and come back."))
            .setPositiveButton(t("Abrir los ajustes", "Open settings"),
                (d, w) -> {
                    try {
                        // The flag is set before startActivity so that the onResume that follows
                        // the return from settings sees it; it is cleared again if no settings
                        // screen can be opened.
                        enLosAjustes = true;
                        startActivity(new Intent(Settings
                                .ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package",
                                getPackageName(), null)));
                    } catch (RuntimeException noHaySitioDondeIr) {
                        // Teléfonos sin esa pantalla: queda avisado y se cierra.
                        enLosAjustes = false;
                        terminar("error", t(
                            "Sin permiso de cámara no se puede tomar la foto.",
                            "Without camera permission the photo cannot be taken."));
                    }
                })
            .setNegativeButton(t("Cancelar", "Cancel"),
                (d, w) -> terminar("cancelada", ""))
            .setOnCancelListener((d) -> terminar("cancelada", ""))
            .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any other resume, including the first and the one after the camera returns, leaves the
        // flag false and does nothing here.
        if (enLosAjustes) {
            // The flag is cleared before acting, so that only the first resume after the settings
            // visit retries, however the user answers.
            enLosAjustes = false;
            // Concedido desde los ajustes, se sigue donde se dejó;
            // seguir denegado no es un bucle, es el final.
            if (permisosQueFaltan().length == 0) abrirCamara();
            else terminar("error", t(
                "Sin permiso de cámara no se puede tomar la foto.",
                "Without camera permission the photo cannot be taken."));
        }
    }

    private void abrirCamara() {
        try {
            // The folder and the file name must match what Temporal.archivo resolves:
            // getCacheDir()/Temporal.CARPETA plus the last path segment of the URI.
            File carpeta = new File(getCacheDir(), Temporal.CARPETA);
            carpeta.mkdirs();
            temporal = new File(carpeta, "captura.jpg");
            // Un intento anterior muerto a medias pudo haber escrito aquí.
            temporal.delete();
            Uri uri = Uri.parse("content://" + getPackageName()
                + Temporal.SUFIJO + "/" + temporal.getName());
            Intent camara = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Con el ClipData el permiso sobre la URI viaja con el intent.
            camara.setClipData(ClipData.newRawUri("", uri));
            // An exception thrown by any step above, such as building the folder or the URI, is
            // caught below and reported as "error" instead of crashing the activity.
            startActivityForResult(camara, PEDIR_FOTO);
        } catch (ActivityNotFoundException sinCamara) {
            terminar("error", t("Este teléfono no tiene aplicación de cámara.",
                "This phone has no camera app."));
        } catch (RuntimeException noSeEscribe) {
            // Mejor un aviso que el cierre.
            terminar("error", noSeEscribe.toString());
        }
    }

    @Override
    protected void onActivityResult(int peticion, int resultado, Intent datos) {
        super.onActivityResult(peticion, resultado, datos);
        if (peticion != PEDIR_FOTO) return;
        // A camera app may return RESULT_OK without writing anything, so an absent or zero-length
        // file is treated like a cancellation and any leftover file is removed.
        if (resultado != RESULT_OK || temporal == null || !temporal.exists()
                || temporal.length() == 0) {
            if (temporal != null) temporal.delete();
            terminar("cancelada", "");
            return;
        }
        // El retoque de la foto es lento: se aparta del hilo principal
        // enseñando que se está trabajando.
        FrameLayout cargando = new FrameLayout(this);
        // WRAP_CONTENT in both directions, so the spinner keeps its natural size and stays
        // centred.
        cargando.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER));
        setContentView(cargando);
        // The intent is read on the main thread and handed to the worker, so the worker only ever
        // sees this single value.
        Intent params = getIntent();
        new Thread(() -> {
            String[] fin = estamparYGuardar(params);
            // terminar is posted back to the main thread, where the flag terminada is read and
            // written by every other caller too.
            runOnUiThread(() -> terminar(fin[0], fin[1]));
        }, "foto-con-coordenadas").start();
    }

    /** Avisa al código nativo y cierra. Una sola vez: los avisos que
        lleguen después se ignoran. */
    private void terminar(String estado, String datos) {
        if (terminada) return;
        terminada = true;
        try {
            // The report is one string: the status ("ok", "error" or "cancelada"), a newline and
            // the data, a null data value becoming empty, e.g. "ok\nDCIM/DorleTec/DorleTec_…jpg".
            DorleTecActivity.alTerminarFoto(estado + "\n"
                + (datos != null ? datos : ""));
        } catch (UnsatisfiedLinkError noCargoElNativo) {
            // El nativo no está cargado: no hay a quién avisar.
        }
        // finish() runs even if the report could not be delivered, so the activity never stays
        // open after a result.
        finish();
    }

    /** Estampa y guarda. Devuelve {estado, datos}, como terminar espera:
        "ok" con la ruta de la galería o "error" con el porqué. */
    private String[] estamparYGuardar(Intent params) {
        // Both files are declared outside the try so that the finally block can delete them
        // whatever path is taken.
        Bitmap retoque = null;
        File estampada = null;
        try {
            retoque = leerDerecha(temporal);
            if (retoque == null) return new String[]{"error",
                t("No se pudo leer la foto.", "The photo could not be read.")};
            // leerDerecha lo devuelve mutable: el Canvas dibuja encima.
            estampar(new Canvas(retoque),
                retoque.getWidth(), retoque.getHeight(), params);
            // The stamped copy goes next to the capture, in the cache folder, and is only a
            // staging file: the finally block deletes it once guardarEnGaleria has copied it.
            estampada = new File(temporal.getParentFile(), "estampada.jpg");
            try (FileOutputStream salida = new FileOutputStream(estampada)) {
                // JPEG quality 92 of 100; the EXIF tags are added afterwards by escribirExif,
                // which edits this finished file.
                retoque.compress(Bitmap.CompressFormat.JPEG, 92, salida);
            }
            retoque.recycle();
            escribirExif(estampada, params);
            // The gallery name has a one-second resolution, e.g. "DorleTec_20240102_153045.jpg" for
            // the pattern below; Locale.US keeps the digits ASCII on every device language.
            String nombre = "DorleTec_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.US).format(new Date()) + ".jpg";
            return new String[]{"ok", guardarEnGaleria(estampada, nombre)};
        } catch (OutOfMemoryError demasiado) {
            return new String[]{"error", t(
                "La foto es demasiado grande para la memoria de este teléfono.",
                "The photo is too large for this phone's memory.")};
        } catch (Exception noSeGuardo) {
            return new String[]{"error", noSeGuardo.toString()};
        } finally {
            // Runs on success and on every error, so neither the capture nor the staging copy
            // stays in the cache.
            temporal.delete();
            if (estampada != null) estampada.delete();
        }
    }

    /** La foto tal como la ve el fotógrafo: el giro del EXIF ya hecho en
        los píxeles. El muestreo se decide leyendo solo las dimensiones,
        para no decodificar entera una foto enorme. */
    private static Bitmap leerDerecha(File original) throws IOException {
        String ruta = original.getAbsolutePath();
        BitmapFactory.Options dims = new BitmapFactory.Options();
        dims.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ruta, dims);
        // With inJustDecodeBounds the first decode returns no bitmap and only fills outWidth and
        // outHeight; a file that is not an image leaves them at -1, hence the check below.
        int lado = Math.max(dims.outWidth, dims.outHeight);
        if (lado <= 0) return null; // no es una imagen decodificable
        int muestreo = 1;
        while (lado / muestreo > LADO_MAXIMO) muestreo *= 2;
        BitmapFactory.Options carga = new BitmapFactory.Options();
        carga.inSampleSize = muestreo;
        // Mutable desde el decode, para no tener que copiarlo después.
        carga.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(ruta, carga);
        if (bitmap == null) return null;
        // Orientation is read from the original file, since the decoded bitmap carries no EXIF; a
        // missing tag counts as NORMAL.
        int orientacion = new ExifInterface(ruta).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int giro = 0;
        // Only the three pure rotations are turned into a rotation angle; any other value leaves
        // giro at 0 and the pixels as decoded.
        switch (orientacion) {
            case ExifInterface.ORIENTATION_ROTATE_90: giro = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: giro = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: giro = 270; break;
            default: break;
        }
        if (giro != 0) {
            Matrix m = new Matrix();
            m.postRotate(giro);
            // The final true asks for filtering, which smooths the rotated pixels; for multiples
            // of 90 degrees width and height simply swap.
            Bitmap rotado = Bitmap.createBitmap(bitmap,
                0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            // CUIDADO: puede devolver el mismo objeto; no reciclar
            // entonces o se destroza el resultado.
            if (rotado != bitmap) bitmap.recycle();
            bitmap = rotado;
        }
        // Si no vino mutable, se copia para poder dibujar encima.
        if (!bitmap.isMutable()) {
            // A rotated result is a new bitmap that need not be mutable, so it is copied into a
            // mutable ARGB_8888 bitmap before the Canvas draws on it.
            Bitmap mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle();
            bitmap = mutable;
        }
        return bitmap;
    }

    /** Dibuja el bloque de líneas sobre la foto, con sombra o con caja
        según {@link #FONDO}. Todo el tamaño sale de un {@code escala}
        relativo al lado menor: el rótulo ocupa lo mismo en cualquier
        resolución y orientación. */
    private static void estampar(Canvas lienzo, int ancho, int alto, Intent p) {
        // No lines, or an empty array, leaves the photo untouched; the EXIF tags are still written
        // by escribirExif.
        String[] lineas = p.getStringArrayExtra(LINEAS);
        if (lineas == null || lineas.length == 0) return;
        boolean titulo = p.getBooleanExtra(TITULO, false);
        int pos = p.getIntExtra(POSICION, 3);
        float lado = Math.min(ancho, alto);
        // Sizes scale with the shorter side, e.g. a 4000x3000 photo with the default 0.032 gives
        // texto 96 px and a margin of 90 px.
        float texto = lado * p.getFloatExtra(ESCALA, 0.032f);
        float margen = lado * 0.03f;

        Paint trazo = new Paint(Paint.ANTI_ALIAS_FLAG);
        trazo.setColor(Color.WHITE);
        trazo.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        Paint negrita = new Paint(trazo);
        negrita.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        // Una coordenada con muchos decimales desborda cualquier foto:
        // el bloque se achica hasta caber entre los márgenes. Lo que la
        // caja añade al ancho del texto (rellenos, barra y su hueco) son
        // 1.74 veces el tamaño de letra.
        float techo = ancho - 2f * margen - 1.74f * texto;
        float anchoTexto = medir(lineas, titulo, trazo, negrita, texto);
        // Shrinks the letter size by the ratio of available to measured width, e.g. 3652.96 / 5000
        // turns 96 into about 70.1, and then measures again at the new size; the extra 1.74 texto
        // also shrinks, so the block then fits with room to spare.
        if (anchoTexto > techo && anchoTexto > 0f) {
            texto *= techo / anchoTexto;
            anchoTexto = medir(lineas, titulo, trazo, negrita, texto);
        }
        // medir has already set these sizes; they are fixed here before the shadow radius and
        // offset are derived from texto.
        trazo.setTextSize(texto);
        negrita.setTextSize(texto * 1.15f);
        if (!p.getBooleanExtra(FONDO, true)) {
            // Sin caja, la legibilidad la da una sombra bajo la letra.
            trazo.setShadowLayer(texto * 0.12f, 0f, texto * 0.05f,
                0xC0000000);
            negrita.setShadowLayer(texto * 0.12f, 0f, texto * 0.05f,
                0xC0000000);
        }

        float pad = texto * 0.6f;
        float acento = texto * 0.18f;
        float interlineado = texto * 0.35f;
        float altoTexto = 0f;
        // Each row is as tall as its own paint's descent minus ascent, so a bold first row is
        // taller; rows are separated by interlineado, 0.35 of the letter size.
        for (int i = 0; i < lineas.length; i++) {
            Paint letra = i == 0 && titulo ? negrita : trazo;
            altoTexto += letra.descent() - letra.ascent();
        }
        altoTexto += interlineado * (lineas.length - 1);
        // From the left edge: half a pad, the bar, a gap of 0.6 pad, then the text; with the
        // anchoTexto + 2 pad + bar + 0.6 pad width this leaves 1.5 pad on the right.
        float cajaAncho = anchoTexto + pad * 2 + acento + pad * 0.6f;
        float cajaAlto = altoTexto + pad * 2;

        // 3x2: izquierda, centro o derecha; arriba o abajo.
        int columna = pos % 3, fila = pos >= 3 ? 1 : 0;
        // Centre is (ancho - cajaAncho) / 2; left and right keep margen from the edge, and the
        // bottom row keeps margen from the lower edge.
        float x = columna == 0 ? margen
            : columna == 1 ? (ancho - cajaAncho) / 2 : ancho - margen - cajaAncho;
        float y = fila == 0 ? margen : alto - margen - cajaAlto;

        if (p.getBooleanExtra(FONDO, true)) {
            Paint plano = new Paint(Paint.ANTI_ALIAS_FLAG);
            plano.setColor(0x96000000);
            float radio = texto * 0.4f;
            lienzo.drawRoundRect(new RectF(x, y, x + cajaAncho, y + cajaAlto),
                radio, radio, plano);
        }
        Paint barra = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Keeps the RGB of the given colour and forces full alpha, so an ACENTO of 0 gives opaque
        // black and the default gives an opaque blue.
        barra.setColor((p.getIntExtra(ACENTO, 0xFF2E9BD6) & 0x00FFFFFF) | 0xFF000000);
        float barraX = x + pad * 0.5f;
        // From here y is the top of the text area, one pad below the box top; the bar spans
        // exactly that text height.
        y += pad;
        lienzo.drawRoundRect(new RectF(barraX, y,
                barraX + acento, y + altoTexto),
            acento / 2, acento / 2, barra);

        float tx = barraX + acento + pad * 0.6f;
        for (int i = 0; i < lineas.length; i++) {
            Paint letra = i == 0 && titulo ? negrita : trazo;
            // ascent is negative, so y - ascent puts the top of the tallest glyphs at y and
            // returns the baseline.
            float base = y - letra.ascent();
            lienzo.drawText(lineas[i], tx, base, letra);
            // The next row starts below this row's descent plus the line gap, matching the height
            // summed into altoTexto.
            y = base + (letra.descent() + interlineado);
        }
    }

    /**
     * Widest row at the given size, with the bold paint for a title first row. The sizes are set
     * on the shared paints as a side effect, so they stay as measured.
     */
    private static float medir(String[] lineas, boolean titulo,
                              Paint trazo, Paint negrita, float texto) {
        trazo.setTextSize(texto);
        negrita.setTextSize(texto * 1.15f);
        float ancho = 0f;
        for (int i = 0; i < lineas.length; i++) {
            ancho = Math.max(ancho, (i == 0 && titulo ? negrita : trazo)
                .measureText(lineas[i]));
        }
        return ancho;
    }

    /** Escribe en el JPEG estampado las coordenadas, la cota y la fecha
        actual, como hace el GPS de una cámara. */
    private static void escribirExif(File foto, Intent p) throws IOException {
        // Opens the staging JPEG; saveAttributes at the end writes the tags back into the same
        // file.
        ExifInterface exif = new ExifInterface(foto.getAbsolutePath());
        double lat = p.getDoubleExtra(LAT, Double.NaN);
        double lon = p.getDoubleExtra(LON, Double.NaN);
        // Position is written only when both coordinates are present; the sign goes into the N/S
        // and E/W tags and the magnitude into the rational.
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, gms(Math.abs(lat)));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat >= 0 ? "N" : "S");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, gms(Math.abs(lon)));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon >= 0 ? "E" : "W");
        }
        double altura = p.getDoubleExtra(ALTURA, Double.NaN);
        if (!Double.isNaN(altura)) {
            // Centimetre precision, e.g. 123.456 m gives round(12345.6) = 12346, written
            // "12346/100"; the ref tag is "0" above sea level and "1" below.
            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE,
                (Math.round(Math.abs(altura) * 100) + "/100"));
            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, altura >= 0 ? "0" : "1");
        }
        // The stamp time, not the capture time, is written to both date tags, in the EXIF
        // "yyyy:MM:dd HH:mm:ss" form.
        String instante = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss",
            Locale.US).format(new Date());
        exif.setAttribute(ExifInterface.TAG_DATETIME, instante);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, instante);
        exif.setAttribute(ExifInterface.TAG_SOFTWARE, "DorleTec CAD");
        // Los píxeles ya están derechos: que nadie los vuelva a girar.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION,
            String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        exif.saveAttributes();
    }

    /** Grados, minutos y segundos como racionales del EXIF. */
    private static String gms(double grados) {
        // Splits the degrees and rounds the seconds to thousandths, e.g. 40.4168 gives 40, 25.008
        // minutes, then round(0.008 × 60 × 1000) = 480, giving "40/1,25/1,480/1000".
        long g = (long) Math.floor(grados);
        double resto = (grados - g) * 60;
        long m = (long) Math.floor(resto);
        long s = Math.round((resto - m) * 60 * 1000);
        return g + "/1," + m + "/1," + s + "/1000";
    }

    /** Mete el JPEG estampado en la galería: mientras {@code IS_PENDING}
        vale 1, la galería no la muestra a medio escribir. */
    private String guardarEnGaleria(File foto, String nombre)
            throws IOException {
        // From API 29 the photo goes through a MediaStore row under DCIM/<CARPETA>, which needs no
        // storage permission; older versions write the public folder directly.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver cr = getContentResolver();
            ContentValues datos = new ContentValues();
            datos.put(MediaStore.Images.Media.DISPLAY_NAME, nombre);
            datos.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            datos.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM + "/" + CARPETA);
            datos.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri destino = cr.insert(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                datos);
            if (destino == null) throw new IOException(t(
                "La galería no aceptó la foto.", "The gallery did not accept the photo."));
            try (InputStream entrada = new FileInputStream(foto);
                 OutputStream salida = cr.openOutputStream(destino)) {
                if (salida == null) throw new IOException(t(
                    "La galería no aceptó la foto.", "The gallery did not accept the photo."));
                copiar(entrada, salida);
            } catch (IOException atascado) {
                // Deletes the half-written row before rethrowing, so a failed copy leaves no
                // hidden entry behind.
                cr.delete(destino, null, null); // sin esto queda un .pending
                throw atascado;
            }
            datos.clear();
            // Clearing IS_PENDING makes the photo visible in the gallery only after the whole copy
            // has been written.
            datos.put(MediaStore.Images.Media.IS_PENDING, 0);
            cr.update(destino, datos, null, null);
            // Both branches return the same relative form, "DCIM/" + CARPETA + "/" + name, as the
            // data of the "ok" report.
            return Environment.DIRECTORY_DCIM + "/" + CARPETA + "/" + nombre;
        }
        File carpeta = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM), CARPETA);
        // Pre-29 path, which relies on the WRITE_EXTERNAL_STORAGE permission that
        // permisosQueFaltan requests only on these versions.
        carpeta.mkdirs();
        File destino = new File(carpeta, nombre);
        try (InputStream entrada = new FileInputStream(foto);
             OutputStream salida = new FileOutputStream(destino)) {
            copiar(entrada, salida);
        }
        // The media scan makes the new file visible to gallery apps; no completion callback is
        // passed, so the result does not wait for it.
        MediaScannerConnection.scanFile(this, new String[]{
            destino.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        return Environment.DIRECTORY_DCIM + "/" + CARPETA + "/" + nombre;
    }

    private static void copiar(InputStream entrada, OutputStream salida)
            throws IOException {
        // Copies in 64 KiB blocks until read returns -1 at the end of the stream.
        byte[] bloque = new byte[64 * 1024];
        int n;
        while ((n = entrada.read(bloque)) > 0) salida.write(bloque, 0, n);
    }

    /** Sirve a la cámara el fichero del caché de la app donde escribe la
        foto, para que aquí pueda leerse, retocarse y volver a escribirse
        con el EXIF. Acotado a su propia carpeta. */
    public static class Temporal extends ContentProvider {
        /**
         * The authority used in abrirCamara is the package name plus SUFIJO, and files live in
         * getCacheDir()/CARPETA, the same folder abrirCamara writes to.
         */
        static final String SUFIJO = ".fotos";
        static final String CARPETA = "fotos";

        /** Solo ficheros dentro de la carpeta: un ../ saldría del caché. */
        private File archivo(Uri uri) throws FileNotFoundException {
            // Canonical paths resolve "..", so "../x" gives a parent that is the cache directory
            // itself, not the folder, and is rejected. A null segment becomes "", which resolves
            // to the folder itself and is rejected the same way.
            File carpeta = new File(getContext().getCacheDir(), CARPETA);
            String nombre = uri.getLastPathSegment();
            File f = new File(carpeta, nombre != null ? nombre : "");
            try {
                if (!f.getCanonicalFile().getParentFile()
                        .equals(carpeta.getCanonicalFile()))
                    throw new FileNotFoundException(uri.toString());
            } catch (IOException saliendo) {
                throw new FileNotFoundException(uri.toString());
            }
            return f;
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String modo)
                throws FileNotFoundException {
            File f = archivo(uri);
            // The folder is created on demand, so a write can succeed even if the cache was
            // cleared after abrirCamara; the mode string from the caller sets read or write
            // access.
            f.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(f,
                ParcelFileDescriptor.parseMode(modo));
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] columnas,
                String sel, String[] selArgs, String orden) {
            File f;
            try { f = archivo(uri); }
            catch (FileNotFoundException noExiste) { return null; }
            // With no projection the two OpenableColumns are returned. Any other requested column
            // stays null, and the single row is built even if the file does not exist yet, then
            // having a length of 0.
            if (columnas == null)
                columnas = new String[]{OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE};
            android.database.MatrixCursor cursor =
                new android.database.MatrixCursor(columnas, 1);
            Object[] valores = new Object[columnas.length];
            for (int i = 0; i < columnas.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columnas[i]))
                    valores[i] = f.getName();
                else if (OpenableColumns.SIZE.equals(columnas[i]))
                    valores[i] = f.length();
            }
            cursor.addRow(valores);
            return cursor;
        }

        @Override
        public String getType(Uri uri) { return "image/jpeg"; }

        @Override
        public Uri insert(Uri uri, ContentValues v) { return null; }

        @Override
        public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
