/*
 * Records uncaught Java exceptions that close the app, and shows the last one on a later start.
 * vigilar installs a Cierres as the default handler once and keeps the handler that was there
 * before. When a thread dies, uncaughtException writes a header and the stack trace to a private
 * file and appends the same text to arranque.txt, then passes the exception on to the previous
 * handler. contarElAnterior, called later from an activity, reads the private file and deletes it
 * so that each crash is shown only once. The two sides share nothing but the file name ARCHIVO
 * inside getFilesDir.
 */
package com.dorletec.cad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * El registro de las excepciones de Java que cierran la app.
 *
 * El detalle se guarda en ultimo-cierre.txt, para que contarElAnterior lo
 * muestre, y se añade al final de arranque.txt en la carpeta externa de la
 * app.
 *
 * Nada de lo que está en este archivo debe arrojar.
 */
final class Cierres implements Thread.UncaughtExceptionHandler {

    /**
     * Log tag for the warnings written by contarElAnterior when it cannot read or show a report.
     */
    private static final String ETIQUETA = "DorleTecCierres";
    /** El detalle del último cierre que todavía no se mostró. */
    private static final String ARCHIVO  = "ultimo-cierre.txt";

    /**
     * The application context, not the caller's, because the handler stays installed as the
     * default for the whole process and must not hold an activity.
     */
    private final Context app;
    /**
     * The default handler found at install time, possibly null; it is called after the report is
     * written so that its own handling still runs.
     */
    private final Thread.UncaughtExceptionHandler anterior;

    private Cierres(Context app, Thread.UncaughtExceptionHandler anterior) {
        this.app = app;
        this.anterior = anterior;
    }

    /** Instala el manejador, salvo que ya esté instalado. */
    static void vigilar(Context contexto) {
        // Checking the type makes repeated calls, for example from every onCreate, keep a single
        // Cierres; otherwise each call would wrap the previous one and write the report several
        // times.
        Thread.UncaughtExceptionHandler previo = Thread.getDefaultUncaughtExceptionHandler();
        if (previo instanceof Cierres) return;     // ya instalado
        Thread.setDefaultUncaughtExceptionHandler(
                new Cierres(contexto.getApplicationContext(), previo));
    }

    @Override
    public void uncaughtException(Thread hilo, Throwable causa) {
        // All report building and writing sits in one try that swallows any Throwable, so a
        // failure here never stops the original exception from reaching the previous handler.
        try {
            StringWriter cuerpo = new StringWriter();
            PrintWriter notas = new PrintWriter(cuerpo);
            // Header line: app version, Android release, API level, manufacturer and model.
            notas.println("DorleTec CAD " + version(app) + " · Android " + Build.VERSION.RELEASE
                    + " (API " + Build.VERSION.SDK_INT + ") · "
                    + Build.MANUFACTURER + " " + Build.MODEL);
            notas.println("Hilo: " + hilo.getName());
            causa.printStackTrace(notas);
            notas.flush();
            // Encoded once, so both files receive the same UTF-8 bytes.
            byte[] bytes = cuerpo.toString().getBytes(StandardCharsets.UTF_8);

            // El detalle que luego muestra contarElAnterior.
            try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), ARCHIVO))) {
                out.write(bytes);
            }

            // Y el registro de siempre, en la carpeta externa de la app.
            File carpeta = app.getExternalFilesDir(null);
            // getExternalFilesDir can return null when external storage is unavailable; then only
            // the private copy is written.
            if (carpeta != null) {
                // Append mode: each crash adds a marker line and its report after the earlier
                // contents of arranque.txt instead of replacing them.
                try (FileOutputStream out = new FileOutputStream(
                        new File(carpeta, "arranque.txt"), true)) {
                    out.write("EXCEPCIÓN DE JAVA:\n".getBytes(StandardCharsets.UTF_8));
                    out.write(bytes);
                }
            }
        } catch (Throwable e) {
            // Nada. El cierre ya está en marcha.
        }

        // Después, el manejador que había antes.
        if (anterior != null) anterior.uncaughtException(hilo, causa);
    }

    /**
     * Si quedó el detalle de un cierre, lo lee, borra el archivo y lo
     * muestra en un diálogo con un botón para copiarlo.
     */
    static void contarElAnterior(Activity appAct) {
        File anterior = new File(appAct.getFilesDir(), ARCHIVO);
        if (!anterior.isFile()) return;

        // Se lee de una vez y el archivo se borra antes de mostrar nada.
        String detalle;
        try (FileInputStream lee = new FileInputStream(anterior)) {
            // At most 64 KiB is read, in a single read call: a 200 KiB report shows only its first
            // 65536 bytes, and a multibyte character cut at that edge decodes as a replacement
            // character.
            byte[] bytes = new byte[(int) Math.min(anterior.length(), 64 * 1024)];
            int leidos = lee.read(bytes);
            // read returns -1 for an empty file, so Math.max keeps the length at 0 and the text
            // empty.
            detalle = new String(bytes, 0, Math.max(0, leidos), StandardCharsets.UTF_8);
        } catch (Throwable roto) {
            // Un archivo que no se deja leer se tira igual, sin mostrar nada.
            Log.w(ETIQUETA, "no se pudo leer el cierre anterior: " + roto);
            anterior.delete();
            return;
        } finally {
            anterior.delete();
        }
        // Any default language other than Spanish gets the English texts.
        boolean inglés = !"es".equals(Locale.getDefault().getLanguage());

        TextView cuerpo = new TextView(appAct);
        cuerpo.setText(detalle);
        cuerpo.setTextIsSelectable(true);
        // Monospace at 11sp keeps the stack trace columns aligned; the padding converts 20dp to
        // pixels for this screen's density.
        cuerpo.setTypeface(Typeface.MONOSPACE);
        cuerpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                appAct.getResources().getDisplayMetrics()));
        cuerpo.setPadding(pad, pad / 2, pad, 0);
        TextView mensaje = new TextView(appAct);
        mensaje.setText(inglés
                ? "Last time the app closed by itself. If it happens again, "
                  + "copy the details and send them to support."
                : "La última vez la aplicación se cerró sola. Si vuelve a pasar, "
                  + "copia el detalle y envíalo a soporte.");
        mensaje.setPadding(pad, pad / 2, pad, 0);
        LinearLayout columna = new LinearLayout(appAct);
        columna.setOrientation(LinearLayout.VERTICAL);
        columna.addView(mensaje);
        columna.addView(cuerpo);
        // The message and the trace share one ScrollView, the dialog's only middle panel: with a
        // message panel beside a view, Android's alert layout lets the view take all the height
        // and leaves the buttons none. So a long trace scrolls inside the dialog and the buttons
        // stay.
        ScrollView tarjeta = new ScrollView(appAct);
        tarjeta.addView(columna);

        // If showing fails, the file is already deleted, so that crash survives only as the log
        // line.
        try {
            new AlertDialog.Builder(appAct, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(inglés ? "DorleTec CAD closed because of an error"
                            : "DorleTec CAD se cerró por un error")
                    .setView(tarjeta)
                    .setPositiveButton(inglés ? "Copy" : "Copiar", (d, btn) -> {
                        // Copies the whole text that was read, not just the part the user selected
                        // on screen.
                        ClipboardManager portapapeles = (ClipboardManager)
                                appAct.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (portapapeles != null) {
                            portapapeles.setPrimaryClip(ClipData.newPlainText("DorleTec CAD", detalle));
                        }
                    })
                    .setNegativeButton(inglés ? "Close" : "Cerrar", null)
                    .show();
        } catch (Throwable roto) {
            // Si el diálogo no se puede mostrar, solo queda en el log.
            Log.w(ETIQUETA, "no se pudo enseñar el cierre anterior: " + roto);
        }
    }

    /**
     * The versionName of this package, or "?" if the lookup throws, so the header line can always
     * be built.
     */
    private static String version(Context app) {
        try {
            return app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Throwable roto) {
            return "?";
        }
    }
}
