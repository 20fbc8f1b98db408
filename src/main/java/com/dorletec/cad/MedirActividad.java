/*
 * Runs a full-screen camera measuring screen. Before anything is created, it checks whether ARCore
 * can run on the device, shows a one-time notice, asks for the camera permission and for ARCore
 * installation, and only then creates, configures and resumes a Session, which it hands to a
 * MedirRender drawn by a GLSurfaceView. The renderer reports each frame as a MedirRender.Foto
 * through the callback set in onCreate. The activity keeps the latest one in ultima, gives it to
 * the MedirCapa overlay and refreshes the status text, value and buttons on the UI thread. Buttons
 * and the overflow menu send numbered requests to the renderer through pedir, and the calibration
 * factor is kept both in render.factor and in the preferences file. On back or Done, the salida of
 * the latest frame, if any, is handed to DorleTecActivity.alTerminarMedicion before the activity
 * finishes.
 */
package com.dorletec.cad;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import java.util.Locale;

/** Medir con la cámara de DorleTec CAD.
 *
 *  <p>La medida en realidad aumentada la hace ARCore, que proporciona Google
 *  Play Services para AR. Antes de crear nada se comprueba si el aparato lo
 *  admite (ver {@link #comprobar}). */
public class MedirActividad extends Activity {

    /**
     * Request code for the camera permission. onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int PERMISO_CAMARA = 7;
    /**
     * Private preferences file that keeps two values across launches: the "aviso_arcore" flag and
     * the calibration "factor".
     */
    private static final String PREFERENCIAS = "dorletec_medir";

    // Extras del Intent de entrada.
    static final String COLORES = "colores";
    /**
     * Read in onCreate with a default of true, so the dark palette is used when the caller does
     * not send this extra. It is passed to Mat.Colores together with the COLORES array.
     */
    static final String OSCURO = "oscuro";
    /**
     * Read in onCreate with a default of false, so t returns the Spanish strings unless the caller
     * asks for English.
     */
    static final String INGLES = "ingles";

    /**
     * Log tag shared by every warning and error this activity writes.
     */
    private static final String ETIQUETA = "DorleTecMedir";

    /**
     * Palette built once in onCreate from the intent extras. Every view and dialog built here
     * takes its colours from it.
     */
    private Mat.Colores colores;
    /**
     * Chooses which of the two strings t returns.
     */
    private boolean ingles;
    /** El usuario ha visto ya el aviso sobre ARCore y Google. */
    private boolean avisoAceptado;
    /**
     * Opened in onCreate before anything reads avisoAceptado or the saved factor.
     */
    private SharedPreferences prefs;

    // ----- ARCore -----
    /** Si el aparato puede medir con ARCore; null mientras no se sabe. */
    private Boolean puedeMedir;
    /** Cuántas veces se ha vuelto a preguntar mientras la respuesta era provisional. */
    private int esperas;
    /** Sesión de ARCore; null hasta crearla. */
    private Session sesion;
    /**
     * Set when requestInstall answers INSTALL_REQUESTED. Its negation is passed as the second
     * argument of requestInstall, so the install flow is asked for only on the first attempt. The
     * Install and Retry buttons clear it so the flow can be asked for again.
     */
    private boolean instalacionPedida;
    /**
     * Set when the user denies the camera permission. It stops arrancar from requesting the
     * permission again on every resume. Only the Allow button in the permission message clears it
     * before retrying; a later call that finds the permission granted also clears it.
     */
    private boolean permisoNegado;
    /**
     * Created in onCreate before construir, because setRenderer needs it. It receives the session,
     * rotation, mode, factor and numbered requests from this activity.
     */
    private MedirRender render;
    /**
     * Built in construir. onPause and arrancar pause and resume it, but only once a session
     * exists.
     */
    private GLSurfaceView vistaGl;
    /**
     * Overlay drawn above the camera view. The renderer callback hands every frame to it directly.
     */
    private MedirCapa capa;

    // ----- pantalla -----
    private TextView estado, valor, error, pista;
    /** Metros a partir de los que se avisa de que la mira queda lejos. */
    private static final float AVISO_DISTANCIA = 5f;
    /**
     * Latest frame report. It is written inside the renderer callback and read by volver and
     * calibrar on the UI thread, so volatile makes the newest report visible across threads.
     */
    private volatile MedirRender.Foto ultima;
    private LinearLayout arriba, abajo;
    private FrameLayout mensaje;
    private Mat.Segmentado modos;
    /**
     * Their enabled state is recomputed from every frame in alCambiar.
     */
    private Mat.Icono deshacer, marcar, terminar;
    private TextView listo;

    /**
     * The order matters here. render must exist before construir hands it to the GL view,
     * construir must create mensaje before comprobar can show a message, and the insets setup
     * needs the views that construir built.
     */
    @Override protected void onCreate(Bundle guardado) {
        // Called with the activity before super.onCreate.
        Cierres.vigilar(this);
        super.onCreate(guardado);
        Intent in = getIntent();
        // The colour array and the dark flag both come from the launching intent. OSCURO defaults
        // to true when it is absent.
        colores = new Mat.Colores(in.getIntArrayExtra(COLORES), in.getBooleanExtra(OSCURO, true));
        ingles = in.getBooleanExtra(INGLES, false);
        prefs = getSharedPreferences(PREFERENCIAS, MODE_PRIVATE);
        // Once the ARCore notice has been accepted, later launches skip it and go straight to
        // arrancar.
        avisoAceptado = prefs.getBoolean("aviso_arcore", false);
        Window v = getWindow();
        // Keeps the display awake while the user walks around measuring.
        v.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Frame callback. The capa field is read each time the callback runs, and it has already
        // been assigned by construir by then.
        render = new MedirRender(foto -> {
            ultima = foto;
            // The overlay gets the frame on the calling thread. The text views are updated through
            // runOnUiThread instead.
            capa.poner(foto);
            runOnUiThread(() -> alCambiar(foto));
        });
        // Restores the saved calibration. A value of 1 means uncalibrated; ponerFactor writes it
        // back.
        render.factor = prefs.getFloat("factor", 1f);
        construir();
        aPantallaCompleta(v);
        comprobar();
    }

    /** Al volver (por ejemplo, de instalar ARCore) se intenta arrancar otra vez. */
    @Override protected void onResume() {
        // Each resume retries the start, for example after the install flow or the permission
        // dialog. arrancar returns at once until comprobar and the notice allow it.
        super.onResume();
        arrancar();
    }

    /** Mira si el aparato puede medir con ARCore antes de crear nada. */
    private void comprobar() {
        // With neither the ARCore package nor the Play Store installed, there is no way to get
        // ARCore, so the screen is blocked for good.
        if (!hayPaquete("com.google.ar.core") && !hayPaquete("com.android.vending")) {
            puedeMedir = false;
            mostrarMensaje(t("Este teléfono no tiene Google Play",
                             "This phone has no Google Play"),
                t("Medir con la cámara usa ARCore, de Google, que sólo se instala desde Google Play. "
                  + "Puedes medir con el GPS desde Herramientas › Medición.",
                  "Measuring with the camera uses Google's ARCore, which can only be installed from "
                  + "Google Play. You can measure with the GPS from Tools › Measurement."),
                null, null);
            return;
        }
        // Mientras la respuesta sea provisional se vuelve a preguntar cada 200 ms, hasta 25 veces.
        ArCoreApk.Availability a;
        // Any throwable from the availability check is treated as UNKNOWN_ERROR instead of
        // crashing the screen.
        try {
            a = ArCoreApk.getInstance().checkAvailability(this);
        } catch (Throwable e) {
            Log.w(ETIQUETA, "checkAvailability: " + e);
            a = ArCoreApk.Availability.UNKNOWN_ERROR;
        }
        // A transient answer is asked again 200 ms later, for about 5 s in all. Once esperas
        // reaches 25, a still-transient answer falls through. Any answer that is not unsupported,
        // unknown ones included, sets puedeMedir to true and leaves requestInstall and Session
        // creation to report what is wrong.
        if (a.isTransient() && esperas < 25) {
            // The waiting message is shown only on the first retry, so the panel is not rebuilt
            // every 200 ms.
            if (++esperas == 1) mostrarMensaje(t("Comprobando el teléfono…", "Checking the phone…"),
                t("Un momento: se pregunta a Google Play Services para AR si este modelo puede medir.",
                  "One moment: Google Play Services for AR is being asked whether this model can measure."),
                null, null);
            // The retry is posted on the mensaje view. The check inside skips it if the activity
            // is finishing or already destroyed.
            mensaje.postDelayed(() -> {
                if (!isFinishing() && !isDestroyed()) comprobar();
            }, 200);
            return;
        }
        // Unsupported is final: puedeMedir stays false, so arrancar never creates a session.
        if (a.isUnsupported()) { puedeMedir = false; noCompatible(); return; }
        puedeMedir = true;
        ocultarMensaje();
        // The first time, the notice must be accepted before starting. Its Continue button then
        // calls arrancar.
        if (avisoAceptado) arrancar();
        else avisoDeArcore(true);
    }

    /**
     * Returns the enabled flag of the installed package, or false when the package is not found.
     * Any other error counts as installed, so a failed query never blocks measuring on its own.
     */
    private boolean hayPaquete(String paquete) {
        try { return getPackageManager().getApplicationInfo(paquete, 0).enabled; }
        catch (PackageManager.NameNotFoundException no) { return false; }
        catch (Throwable e) {
            // SecurityException y parecidos: ante la duda se da por instalado.
            Log.w(ETIQUETA, "paquete " + paquete + ": " + e);
            return true;
        }
    }

    /**
     * Full-screen message with only the Back button, used both for an unsupported availability
     * answer and for UnavailableDeviceNotCompatibleException.
     */
    private void noCompatible() {
        mostrarMensaje(t("Este teléfono no puede medir con la cámara",
                         "This phone cannot measure with the camera"),
            t("Medir con la cámara usa ARCore, de Google, y este modelo no está entre los compatibles. "
              + "Puedes medir con el GPS desde Herramientas › Medición.",
              "Measuring with the camera uses Google's ARCore, and this model is not among the "
              + "supported ones. You can measure with the GPS from Tools › Measurement."),
            null, null);
    }

    /** Crea la sesión de ARCore si hace falta y la pone en marcha. */
    private void arrancar() {
        // Hasta saber si el aparato sirve y aceptar el aviso no se arranca:
        // comprobar() y el aviso vuelven a llamar a esto.
        if (!Boolean.TRUE.equals(puedeMedir) || !avisoAceptado) return;
        // The session is created once. Later calls, from onResume or the Retry buttons, only
        // resume it.
        if (sesion == null) {
            // Sin permiso se pide; al volver, onResume llama otra vez a esto.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The permission is requested only if it has not been denied. The result arrives
                // in onRequestPermissionsResult, and the resume that follows calls arrancar again.
                if (!permisoNegado) requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISO_CAMARA);
                return;
            }
            // Reaching this point means the permission is granted, so any earlier denial no longer
            // applies.
            permisoNegado = false;
            try {
                // Any answer other than INSTALL_REQUESTED falls through to session creation.
                // requestInstall reports install problems by throwing the exceptions caught below.
                switch (ArCoreApk.getInstance().requestInstall(this, !instalacionPedida)) {
                    case INSTALL_REQUESTED:
                        // Se está instalando ARCore; al volver, onResume llama
                        // otra vez a arrancar().
                        instalacionPedida = true;
                        return;
                    case INSTALLED: break;
                }
                // A new Session is created and configured only when ARCore is installed. It is
                // assigned to the field as it is passed to configurar.
                configurar(sesion = new Session(this));
            } catch (UnavailableDeviceNotCompatibleException no) {
                noCompatible();
                return;
            } catch (UnavailableUserDeclinedInstallationException no) {
                mostrarMensaje(t("Falta Google Play Services para AR",
                                 "Google Play Services for AR is missing"),
                    t("Para medir con la cámara hace falta instalarlo desde Google Play. Es gratis y lo "
                      + "pide sólo una vez.",
                      "Measuring with the camera needs it installed from Google Play. It is free and only "
                      + "asked once."),
                    t("Instalar", "Install"), v -> { instalacionPedida = false; ocultarMensaje(); arrancar(); });
                return;
            } catch (UnavailableArcoreNotInstalledException | UnavailableApkTooOldException no) {
                mostrarMensaje(t("Hay que actualizar Google Play Services para AR",
                                 "Google Play Services for AR needs an update"),
                    t("Actualízalo desde Google Play y vuelve a intentarlo.",
                      "Update it from Google Play and try again."),
                    t("Reintentar", "Retry"), v -> { instalacionPedida = false; ocultarMensaje(); arrancar(); });
                return;
            } catch (UnavailableSdkTooOldException no) {
                // La versión vieja es la del programa, no la del móvil.
                mostrarMensaje(t("Hay que actualizar DorleTec CAD",
                                 "DorleTec CAD needs an update"),
                    t("Esta versión de ARCore es más nueva que la que conoce el programa.",
                      "This ARCore version is newer than the one the program knows."),
                    null, null);
                return;
            } catch (Throwable e) {
                // Any other failure shows the exception message as the body. String.valueOf turns
                // a null message into text.
                Log.e(ETIQUETA, "no arrancó ARCore", e);
                mostrarMensaje(t("No se pudo encender la cámara", "The camera could not be started"),
                    String.valueOf(e.getMessage()), null, null);
                return;
            }
        }
        // Reached both for a new session and for one that already exists.
        try {
            sesion.resume();
        } catch (CameraNotAvailableException e) {
            mostrarMensaje(t("La cámara está ocupada", "The camera is busy"),
                t("Otra aplicación la está usando. Ciérrala y vuelve aquí.",
                  "Another app is using it. Close it and come back."),
                t("Reintentar", "Retry"), v -> { ocultarMensaje(); arrancar(); });
            // The session is closed and the field cleared, so the next arrancar goes through the
            // permission, install and session creation steps again with no session left open.
            sesion.close();
            sesion = null;
            return;
        }
        // The rotation and the geometry flag are set before the renderer gets the session, so its
        // first frame uses the current display orientation. The GL view resumes only after
        // render.sesion is set.
        ocultarMensaje();
        render.rotacion = rotacion();
        render.geometriaCambiada = true;
        render.sesion = sesion;
        vistaGl.onResume();
        // The display listener is registered only while a session is running, and onPause removes
        // it.
        escucharLaPantalla(true);
    }

    /** Configura la sesión: enfoque automático, planos horizontales y verticales
     *  y profundidad si el aparato la admite. */
    private static void configurar(Session s) {
        // Builds a fresh Config from the session and applies it with a single configure call at
        // the end.
        Config cfg = new Config(s);
        cfg.setFocusMode(Config.FocusMode.AUTO);
        cfg.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL);
        // With this mode, Session.update returns the latest camera image without blocking until a
        // new frame arrives.
        cfg.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
        cfg.setInstantPlacementMode(Config.InstantPlacementMode.DISABLED);
        // Depth is turned on only where the device supports it, because configure rejects an
        // unsupported depth mode.
        if (s.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
            cfg.setDepthMode(Config.DepthMode.AUTOMATIC);
        }
        s.configure(cfg);
    }

    /**
     * The GL thread is paused and the renderer's reference is cleared before Session.pause. This
     * way no frame is drawn against a paused session. The display listener is removed even when no
     * session was ever created.
     */
    @Override protected void onPause() {
        super.onPause();
        escucharLaPantalla(false);
        if (sesion != null) {
            vistaGl.onPause();
            render.sesion = null;
            sesion.pause();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The session is closed once and the field cleared, so nothing else can use it afterwards.
        if (sesion != null) { sesion.close(); sesion = null; }
    }

    @Override public void onRequestPermissionsResult(int codigo, String[] permisos, int[] resultados) {
        super.onRequestPermissionsResult(codigo, permisos, resultados);
        // Ignores results for any request other than the camera one.
        if (codigo != PERMISO_CAMARA) return;
        // When the permission is granted, nothing is done here. The resume that follows the dialog
        // calls arrancar, which creates the session.
        if (resultados.length > 0 && resultados[0] == PackageManager.PERMISSION_GRANTED) return; // onResume sigue
        permisoNegado = true;
        // Si aún se puede volver a pedir, el botón lo pide; si no, abre los ajustes de la app.
        boolean segunda = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
        mostrarMensaje(t("Sin permiso para la cámara", "No camera permission"),
            t("Para medir hace falta ver lo que se mide. La imagen no sale del teléfono.",
              "Measuring needs to see what is measured. The image never leaves the phone."),
            segunda ? t("Conceder", "Allow") : t("Abrir los ajustes", "Open settings"),
            v -> {
                ocultarMensaje();
                // Allow clears the denial flag so arrancar requests the permission again.
                // Otherwise the button opens this app's details page in system settings.
                if (segunda) { permisoNegado = false; arrancar(); }
                else startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
            });
    }

    /**
     * The system back gesture goes through the same path as the Back and Done buttons, so results
     * are always returned.
     */
    @Override public void onBackPressed() { volver(); }

    /** Devuelve lo medido a DorleTecActivity y cierra. */
    private void volver() {
        // Only a frame that carries a salida is handed back. Any error in the handoff is logged,
        // and the activity finishes anyway.
        MedirRender.Foto f = ultima;
        if (f != null && f.salida != null) {
            try { DorleTecActivity.alTerminarMedicion(f.salida); }
            catch (Throwable e) { Log.e(ETIQUETA, "no se pudo devolver lo medido", e); }
        }
        finish();
    }

    private void aPantallaCompleta(Window v) {
        // Below API 35 the bars are made translucent with window flags. From API 35 apps are drawn
        // edge to edge by default.
        if (Build.VERSION.SDK_INT < 35) {
            v.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // From API 30 the decor stops fitting the system bars, and the light-bar appearance flags
        // are cleared so the bar icons are light over the dark camera image. Older versions get
        // the same layout through the legacy visibility flags.
        if (Build.VERSION.SDK_INT >= 30) {
            v.setDecorFitsSystemWindows(false);
            WindowInsetsController ic = v.getInsetsController();
            if (ic != null) {
                ic.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            v.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Child order sets the stacking: camera view at the bottom, then the overlay, the top bar and
     * the bottom card. The mensaje panel is added last so it covers everything when shown.
     */
    private void construir() {
        FrameLayout todo = new FrameLayout(this);
        todo.setBackgroundColor(0xFF000000);

        vistaGl = new GLSurfaceView(this);
        // Keeps the EGL context across onPause, which the GL view receives whenever the activity
        // pauses.
        vistaGl.setPreserveEGLContextOnPause(true);
        vistaGl.setEGLContextClientVersion(2);
        // Asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil, on an OpenGL ES
        // 2 context.
        vistaGl.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        vistaGl.setRenderer(render);
        // Frames are drawn continuously, so frame reports keep coming without any explicit
        // request.
        vistaGl.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        vistaGl.setWillNotDraw(false);
        todo.addView(vistaGl, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        capa = new MedirCapa(this, colores);
        todo.addView(capa, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        todo.addView(construirArriba(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        todo.addView(construirAbajo(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        mensaje = new FrameLayout(this);
        mensaje.setVisibility(View.GONE);
        mensaje.setBackgroundColor(colores.fondo);
        // Clickable so touches on the visible message never reach the buttons underneath.
        mensaje.setClickable(true);
        todo.addView(mensaje, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Pads the bars by the system bar and cutout insets. For example, a 24 px status bar gives
        // the top bar a top padding of 4 dp plus 24 px. Its 16 dp bottom padding leaves room for
        // the fade.
        todo.setOnApplyWindowInsetsListener((vv, ins) -> {
            int t, d, iz, de;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets b = ins.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                t = b.top; d = b.bottom; iz = b.left; de = b.right;
            } else {
                t = ins.getSystemWindowInsetTop(); d = ins.getSystemWindowInsetBottom();
                iz = ins.getSystemWindowInsetLeft(); de = ins.getSystemWindowInsetRight();
            }
            arriba.setPadding(Mat.dp(this, 4) + iz, Mat.dp(this, 4) + t,
                    Mat.dp(this, 8) + de, Mat.dp(this, 16));
            abajo.setPadding(Mat.dp(this, 16) + iz, Mat.dp(this, 16),
                    Mat.dp(this, 16) + de, Mat.dp(this, 16) + d);
            mensaje.setPadding(iz, t, de, d);
            // The insets are returned unconsumed, so the child views still receive them.
            return ins;
        });

        setContentView(todo);
    }

    /**
     * Top bar, with the back icon, title, Done, and the menu icon in one row, and the status pill
     * below it.
     */
    private View construirArriba() {
        arriba = new LinearLayout(this);
        arriba.setOrientation(LinearLayout.VERTICAL);
        // Un velo para que la barra se lea sobre la imagen de la cámara.
        arriba.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x96000000, 0}));

        LinearLayout barra = new LinearLayout(this);
        barra.setGravity(Gravity.CENTER_VERTICAL);
        Mat.Icono volver = Mat.botonIcono(this, Mat.Icono.ATRAS, 0xFFFFFFFF, 0);
        volver.setContentDescription(t("Volver", "Back"));
        volver.setOnClickListener(v -> volver());
        barra.addView(volver);

        TextView titulo = Mat.texto(this, t("Medir con cámara", "Measure with camera"),
                20, 0xFFFFFFFF, false);
        titulo.setPadding(Mat.dp(this, 8), 0, 0, 0);
        // The title takes all the spare width (weight 1), which pushes Done and the menu icon to
        // the right edge.
        barra.addView(titulo, Mat.ancho(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Done always returns and finishes. alCambiar only dims it to half opacity while there is
        // nothing to return.
        listo = Mat.botonTexto(this, colores, t("Listo", "Done"));
        listo.setTextColor(0xFFFFFFFF);
        listo.setOnClickListener(v -> volver());
        barra.addView(listo);

        Mat.Icono tres = Mat.botonIcono(this, Mat.Icono.MAS, 0xFFFFFFFF, 0);
        tres.setContentDescription(t("Más opciones", "More options"));
        tres.setOnClickListener(this::menu);
        barra.addView(tres);
        arriba.addView(barra);

        // Status pill whose text and colour alCambiar rewrites on every frame.
        estado = Mat.texto(this, "", 14, colores.texto, false);
        estado.setBackground(Mat.forma(Mat.alfa(colores.superficie, 0.92f), Mat.dp(this, 16)));
        estado.setPadding(Mat.dp(this, 16), Mat.dp(this, 8), Mat.dp(this, 16), Mat.dp(this, 8));
        estado.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = Mat.dp(this, 8);
        lp.leftMargin = Mat.dp(this, 24);
        lp.rightMargin = Mat.dp(this, 24);
        arriba.addView(estado, lp);
        return arriba;
    }

    /**
     * Bottom card: the value and its error, the finished count, the mode selector and the three
     * action buttons.
     */
    private View construirAbajo() {
        abajo = Mat.tarjeta(this, colores.fondo, 0);
        GradientDrawable fondo = new GradientDrawable();
        fondo.setColor(Mat.alfa(colores.fondo, 0.96f));
        float r = Mat.dp(this, 28);
        // The corner array lists top-left, top-right, bottom-right and bottom-left as x/y pairs.
        // So only the two top corners are rounded, by 28 dp.
        fondo.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        abajo.setBackground(fondo);

        LinearLayout valores = new LinearLayout(this);
        valores.setGravity(Gravity.BOTTOM);
        // The dash is shown until a frame brings a non-empty value.
        valor = Mat.texto(this, "—", 32, colores.texto, true);
        valores.addView(valor);
        error = Mat.texto(this, "", 15, colores.tenue, false);
        error.setPadding(Mat.dp(this, 10), 0, 0, Mat.dp(this, 5));
        valores.addView(error);
        abajo.addView(valores);

        pista = Mat.texto(this, "", 14, colores.tenue, false);
        pista.setPadding(0, Mat.dp(this, 2), 0, Mat.dp(this, 14));
        abajo.addView(pista);

        // Segment indices 0 to 3 (distance, path, area, height) are the modo values that
        // render.modo and siguientePaso use. The selector starts at 0.
        modos = new Mat.Segmentado(this, colores, new String[]{
                t("Distancia", "Distance"), t("Recorrido", "Path"),
                t("Área", "Area"), t("Altura", "Height")}, 0);
        // pedir(10 + modo) avisa al render del cambio de modo.
        modos.alElegir(m -> { render.modo = m; render.pedir(10 + m); });
        abajo.addView(modos, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout botones = new LinearLayout(this);
        botones.setGravity(Gravity.CENTER_VERTICAL);
        botones.setPadding(0, Mat.dp(this, 16), 0, 0);

        deshacer = Mat.botonIcono(this, Mat.Icono.DESHACER, colores.texto, colores.contenedor());
        deshacer.setContentDescription(t("Quitar el último punto", "Remove the last point"));
        // Request 2 asks the renderer to remove the last point.
        deshacer.setOnClickListener(v -> render.pedir(2));
        botones.addView(deshacer);
        View relleno = new View(this);
        // Equal-weight spacers on both sides keep the large mark button centred between undo and
        // finish.
        botones.addView(relleno, Mat.ancho(0, 1, 1f));

        marcar = Mat.flotanteGrande(this, colores);
        marcar.setContentDescription(t("Marcar un punto", "Mark a point"));
        // Request 1 marks a point. alCambiar enables the button only when the frame state is 2.
        marcar.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); render.pedir(1); });
        botones.addView(marcar);
        relleno = new View(this);
        botones.addView(relleno, Mat.ancho(0, 1, 1f));

        terminar = Mat.botonIcono(this, Mat.Icono.VISTO, colores.texto, colores.contenedor());
        terminar.setContentDescription(t("Terminar esta medida", "Finish this measurement"));
        // Request 3 asks the renderer to finish the current measurement.
        terminar.setOnClickListener(v -> render.pedir(3));
        botones.addView(terminar);
        abajo.addView(botones);

        return abajo;
    }

    // ---------- actualización ----------

    private void alCambiar(MedirRender.Foto f) {
        // Fills the status text from the frame state. A frame farther away than AVISO_DISTANCIA
        // gets an amber warning but can still be marked; otherwise the next step for the mode is
        // shown.
        String msg;
        int col = colores.texto;
        // estado 0: sin seguimiento; 1: sin superficie en la mira; 2: listo para marcar.
        if (f.estado == 0) {
            msg = motivo(f.fallo);
            // Not tracking with no failure reason shows the neutral start hint in normal colour. A
            // real failure reason turns the text amber.
            col = f.fallo == TrackingFailureReason.NONE ? colores.texto : colores.ambar;
        } else if (f.estado == 1) {
            msg = f.hayPlanos
                    ? t("Apunta la mira a una superficie",
                        "Point the crosshair at a surface")
                    : t("Mueve el teléfono despacio sobre lo que vas a medir",
                        "Move the phone slowly over what you will measure");
        } else if (f.distanciaMira > AVISO_DISTANCIA) {
            // Lejos se avisa, pero no se impide marcar.
            msg = t("Estás lejos: acércate para medir mejor",
                    "You are far away: get closer to measure better");
            col = colores.ambar;
        } else {
            msg = siguientePaso(f);
        }
        estado.setText(msg);
        estado.setTextColor(col);

        // An empty value shows the dash. A provisional one gets the ≈ prefix; for example, value
        // 2.35 m while provisional shows "≈ 2.35 m".
        valor.setText(f.valor.isEmpty() ? "—" : (f.provisional ? "≈ " : "") + f.valor);
        error.setText(f.error);

        float fc = render.factor;
        // Chooses the wording for zero, one or many. For example, hechas 3 gives "3 medidas
        // terminadas".
        String resumen = f.hechas == 0 ? t("Ninguna medida terminada", "No finished measurements")
                : f.hechas == 1 ? t("1 medida terminada", "1 finished measurement")
                : String.format(Locale.US, t("%d medidas terminadas", "%d finished measurements"), f.hechas);
        // The calibration note appears only when the factor differs from 1 by more than 1e-6. For
        // example, 1.02 adds " · calibrado ×1.020".
        if (Math.abs(fc - 1f) > 1e-6f) {
            resumen += String.format(Locale.US,
                    t(" · calibrado ×%.3f", " · calibrated ×%.3f"), fc);
        }
        pista.setText(resumen);

        marcar.setEnabled(f.estado == 2);
        // Undo stays usable while the current measurement has points or a finished one exists.
        deshacer.setEnabled(f.puntosActual > 0 || f.hechas > 0);
        terminar.setEnabled(f.puntosActual > 0);
        listo.setAlpha(f.salida == null ? 0.5f : 1f);
    }

    /**
     * Hint for the next step, based on the mode and the number of points. For example, in area
     * mode with 2 points the hint still asks for corners; from the third point on it also offers
     * finishing with ✓.
     */
    private String siguientePaso(MedirRender.Foto f) {
        switch (f.modo) {
            case 1: return f.puntosActual < 2 ? t("Marca los puntos del recorrido",
                    "Mark the points of the path")
                    : t("Marca otro punto o termina con ✓",
                        "Mark another point or finish with ✓");
            case 2: return f.puntosActual < 3 ? t("Marca las esquinas del área",
                    "Mark the corners of the area")
                    : t("Marca otra esquina o termina con ✓",
                        "Mark another corner or finish with ✓");
            case 3: return f.puntosActual == 0 ? t("Marca el pie, en el suelo",
                    "Mark the foot, on the ground")
                    : t("Sube la mira hasta lo alto y marca",
                        "Raise the crosshair to the top and mark");
            default: return f.puntosActual == 0 ? t("Marca el primer punto con +",
                    "Mark the first point with +") : t("Marca el segundo punto",
                    "Mark the second point");
        }
    }

    /**
     * Maps ARCore's tracking failure reason to a hint. NONE and any reason not listed get the
     * generic "move slowly" hint.
     */
    private String motivo(TrackingFailureReason r) {
        switch (r) {
            case INSUFFICIENT_LIGHT: return t("Hay poca luz: busca más claridad",
                    "Too dark: find more light");
            case EXCESSIVE_MOTION: return t("Mueve el teléfono más despacio",
                    "Move the phone more slowly");
            case INSUFFICIENT_FEATURES: return t("Apunta a una zona con más detalle",
                    "Point at an area with more detail");
            case CAMERA_UNAVAILABLE: return t("La cámara no está disponible",
                    "The camera is not available");
            default: return t("Mueve el teléfono despacio para empezar",
                    "Move the phone slowly to start");
        }
    }

    // ---------- el menú y los avisos ----------

    private void menu(View ancla) {
        // Builds a fresh popup each time it opens, so the remove-calibration row reflects the
        // current factor.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(Mat.forma(colores.superficie, Mat.dp(this, 8)));
        col.setPadding(0, Mat.dp(this, 8), 0, Mat.dp(this, 8));
        // A focusable popup with a background drawable is dismissed by touches outside it.
        PopupWindow m = new PopupWindow(col, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        m.setElevation(Mat.dp(this, 8));
        m.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        renglon(col, m, t("Calibrar con una medida conocida",
                          "Calibrate with a known length"), this::calibrar);
        // The remove option appears only while a calibration is in effect.
        if (Math.abs(render.factor - 1f) > 1e-6f) {
            renglon(col, m, t("Quitar la calibración", "Remove calibration"),
                    () -> ponerFactor(1f));
        }
        renglon(col, m, t("Borrar todas las medidas", "Delete all measurements"),
                () -> render.pedir(4));
        renglon(col, m, t("Consejos para medir bien", "Tips for measuring well"),
                this::consejos);
        renglon(col, m, t("Acerca de ARCore", "About ARCore"),
                () -> avisoDeArcore(false));
        // Shifted 200 dp to the left of the anchor, because the menu icon sits at the right edge.
        m.showAsDropDown(ancla, -Mat.dp(this, 200), 0);
    }

    /**
     * Each row dismisses the popup before running its action, so any dialog the action opens is
     * not stacked on the menu.
     */
    private void renglon(LinearLayout col, PopupWindow menu, String txt, Runnable accion) {
        TextView t = Mat.texto(this, txt, 15, colores.texto, false);
        t.setMinHeight(Mat.dp(this, 48));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(Mat.dp(this, 16), 0, Mat.dp(this, 24), 0);
        t.setBackground(Mat.conOnda(new ColorDrawable(Color.TRANSPARENT),
                colores.texto, 0));
        t.setOnClickListener(v -> { menu.dismiss(); accion.run(); });
        col.addView(t, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Cuadro de diálogo con título, texto, una vista opcional y hasta dos botones. */
    private Dialog cuadro(String titulo, String cuerpo, View extra,
                          String bueno, Runnable si, String no, Runnable siNo) {
        // Shared dialog builder. The optional negative button goes before the positive one, both
        // are right-aligned, and each dismisses the dialog before running its callback. The Dialog
        // is returned so callers can change it, as avisoDeArcore does with setCancelable.
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout col = Mat.tarjeta(this, colores.superficie, 28);
        int p = Mat.dp(this, 24);
        col.setPadding(p, p, p, Mat.dp(this, 16));

        col.addView(Mat.texto(this, titulo, 22, colores.texto, false));
        ScrollView sv = new ScrollView(this);
        TextView cu = Mat.texto(this, cuerpo, 14, colores.tenue, false);
        cu.setLineSpacing(0, 1.15f);
        sv.addView(cu);
        LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpc.topMargin = Mat.dp(this, 16);
        col.addView(sv, lpc);
        if (extra != null) {
            LinearLayout.LayoutParams lpe = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpe.topMargin = Mat.dp(this, 16);
            col.addView(extra, lpe);
        }

        LinearLayout fila = new LinearLayout(this);
        fila.setGravity(Gravity.END);
        fila.setPadding(0, Mat.dp(this, 24), 0, 0);
        if (no != null) {
            TextView b = Mat.botonTexto(this, colores, no);
            b.setOnClickListener(v -> { d.dismiss(); if (siNo != null) siNo.run(); });
            fila.addView(b);
        }
        if (bueno != null) {
            TextView b = Mat.botonTexto(this, colores, bueno);
            b.setOnClickListener(v -> { d.dismiss(); if (si != null) si.run(); });
            fila.addView(b);
        }
        col.addView(fila, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        d.setContentView(col);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of the screen width minus 48 dp and 420 dp. For example, at
            // 1080 px and density 2.75 that gives min(948, 1155) = 948 px.
            d.getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - Mat.dp(this, 48),
                    Mat.dp(this, 420)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
        return d;
    }

    /** Aviso sobre ARCore y la privacidad de Google. La primera vez hay que
     *  aceptarlo para medir y no se cierra tocando fuera. */
    private void avisoDeArcore(boolean primera) {
        // With primera set, the notice gates measuring. Continue stores the acceptance and starts,
        // and Back finishes the activity. Opened from the menu, it only offers OK and can be
        // closed by touching outside.
        String cuerpo = t(
                "Medir con la cámara funciona con Google Play Services para AR (ARCore), que proporciona "
                + "Google y se rige por la Política de privacidad de Google.\n\n"
                + "La imagen de la cámara se usa sólo en el teléfono para medir; DorleTec no la guarda ni "
                + "la envía.",
                "This application runs on Google Play Services for AR (ARCore), which is provided by "
                + "Google and governed by the Google Privacy Policy.\n\n"
                + "The camera image is only used on the phone to measure; DorleTec neither stores nor "
                + "sends it.");

        TextView enlace = Mat.botonTexto(this, colores,
                t("Política de privacidad de Google", "Google Privacy Policy"));
        // The link button is left-aligned with no padding, so it lines up with the body text.
        enlace.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        enlace.setPadding(0, 0, 0, 0);
        enlace.setOnClickListener(v -> abrirEnlace("https://policies.google.com/privacy"));

        cuadro(t("Antes de medir", "Before measuring"), cuerpo, enlace,
                primera ? t("Continuar", "Continue") : t("Entendido", "OK"),
                () -> {
                    // Only the first showing stores the acceptance and starts the session.
                    if (primera) {
                        avisoAceptado = true;
                        prefs.edit().putBoolean("aviso_arcore", true).apply();
                        arrancar();
                    }
                },
                primera ? t("Volver", "Back") : null,
                primera ? this::finish : null)
            .setCancelable(!primera);
    }

    private void abrirEnlace(String url) {
        try {
            // If no app can open the link, the error is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable e) {
            Log.w(ETIQUETA, "sin navegador: " + e);
        }
    }

    /**
     * Static tips dialog with a single OK button and no callback.
     */
    private void consejos() {
        cuadro(t("Consejos para medir bien", "Tips for measuring well"),
            t(
                "• Con buena luz y sobre superficies con textura: una pared lisa y blanca, o el cristal, "
                  + "no dan puntos.\n"
                  + "• Mueve el teléfono despacio unos segundos antes de empezar, hasta que salgan los "
                  + "puntos blancos.\n"
                  + "• Acércate a cada punto antes de marcarlo: hasta 2 m el error es de uno a tres "
                  + "centímetros; a más de 5 m crece mucho.\n"
                  + "• Para una altura, marca el pie en el suelo y luego sube la mira por la vertical.\n"
                  + "• Calibra el teléfono una vez midiendo algo de largo conocido —una puerta, una regla "
                  + "de un metro—: corrige el error de escala propio de cada modelo.",
              "• In good light and on textured surfaces: a smooth white wall, or glass, give no points.\n"
                  + "• Move the phone slowly for a few seconds before starting, until the white dots "
                  + "appear.\n"
                  + "• Get close to each point before marking it: up to 2 m the error is one to three "
                  + "centimetres; beyond 5 m it grows a lot.\n"
                  + "• For a height, mark the foot on the ground and then raise the crosshair along the "
                  + "vertical.\n"
                  + "• Calibrate the phone once by measuring something of known length —a door, a "
                  + "one-metre rule—: it corrects each model's own scale error."),
            null, t("Entendido", "OK"), null, null, null);
    }

    private void calibrar() {
        // Calibration needs an uncalibrated last distance above 5 cm. With no frame yet or a
        // shorter distance, only the how-to dialog appears.
        MedirRender.Foto f = ultima;
        double u = f == null ? 0 : f.ultimaDistancia;
        if (u <= 0.05) {
            cuadro(t("Calibrar con una medida conocida", "Calibrate with a known length"),
                t("Mide primero con «Distancia» algo de largo conocido —una puerta, una regla de un metro, "
                      + "una baldosa— y vuelve aquí.",
                  "First measure something of known length with «Distance» —a door, a one-metre rule, a "
                      + "tile— and come back here."),
                null, t("Entendido", "OK"), null, null, null);
            return;
        }
        EditText campo = new EditText(this);
        campo.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        campo.setHint(t("Lo que mide de verdad, en metros", "What it really measures, in metres"));
        campo.setTextColor(colores.texto);
        campo.setHintTextColor(colores.tenue);
        cuadro(t("Calibrar con una medida conocida", "Calibrate with a known length"),
                String.format(Locale.US, t(
                    "La última distancia medida, sin calibrar, es %.3f m. ¿Cuánto mide de verdad?",
                    "The last measured distance, uncalibrated, is %.3f m. What does it really measure?"), u),
                campo, t("Calibrar", "Calibrate"),
                () -> {
                    try {
                        // The new factor is the real length divided by the uncalibrated reading. A
                        // comma is accepted as the decimal mark. For example, 0.980 m read against
                        // a real 1,00 gives 1.0204.
                        double nuevo = Double.parseDouble(campo.getText().toString().replace(',', '.')) / u;
                        // Only factors strictly between 0.85 and 1.15 are applied. For example, a
                        // real 1.5 against a reading of 1.0 gives 1.5, which is rejected with a
                        // notice.
                        if (nuevo > 0.85 && nuevo < 1.15) {
                            ponerFactor((float) nuevo);
                        } else {
                            // Una corrección de más de un 15 % apunta a otra medida:
                            // mejor avisar.
                            cuadro(t("No se calibró", "Not calibrated"),
                                t("La diferencia pasa del 15 %: parece otra medida. Vuelve a medir con "
                                      + "calma y prueba otra vez.",
                                  "The difference is over 15 %: it looks like a different length. "
                                      + "Measure again carefully and retry."),
                                null, t("Entendido", "OK"), null, null, null);
                        }
                    } catch (NumberFormatException e) {
                        Log.w(ETIQUETA, "número no válido");
                        cuadro(t("No se calibró", "Not calibrated"),
                            t("Escribe lo que mide de verdad, en metros.",
                              "Enter what it really measures, in metres."),
                            null, t("Entendido", "OK"), null, null, null);
                    }
                },
                t("Cancelar", "Cancel"), null);
    }

    /**
     * Updates the renderer at once and saves the value, so onCreate restores it on the next
     * launch.
     */
    private void ponerFactor(float nuevo) {
        render.factor = nuevo;
        prefs.edit().putFloat("factor", nuevo).apply();
    }

    // ---------- los cuadros a pantalla completa ----------

    private void mostrarMensaje(String titulo, String cuerpo, String accion, View.OnClickListener onAccion) {
        // Replaces whatever message was showing before. The Back button always finishes the
        // activity; the second button is added only when accion is not null.
        mensaje.removeAllViews();
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        int p = Mat.dp(this, 32);
        c.setPadding(p, p, p, p);

        Mat.Icono icono = new Mat.Icono(this, Mat.Icono.CAMARA, colores.acento);
        c.addView(icono, new LinearLayout.LayoutParams(Mat.dp(this, 72), Mat.dp(this, 72)));
        TextView t1 = Mat.texto(this, titulo, 22, colores.texto, false);
        t1.setGravity(Gravity.CENTER);
        t1.setPadding(0, Mat.dp(this, 16), 0, Mat.dp(this, 8));
        c.addView(t1);
        TextView t2 = Mat.texto(this, cuerpo, 15, colores.tenue, false);
        t2.setGravity(Gravity.CENTER);
        c.addView(t2);

        LinearLayout fila = new LinearLayout(this);
        fila.setGravity(Gravity.CENTER);
        fila.setPadding(0, Mat.dp(this, 24), 0, 0);
        TextView volver = Mat.botonTonal(this, colores, t("Volver", "Back"));
        volver.setOnClickListener(v -> finish());
        fila.addView(volver);
        if (accion != null) {
            TextView b = Mat.botonRelleno(this, colores, accion);
            b.setOnClickListener(onAccion);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = Mat.dp(this, 12);
            fila.addView(b, lp);
        }
        c.addView(fila);
        // The content box fills the width and is centred vertically in the full-screen panel.
        FrameLayout.LayoutParams lpm = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        mensaje.addView(c, lpm);
        mensaje.setVisibility(View.VISIBLE);
    }

    private void ocultarMensaje() {
        // Only hides the panel; its views stay until the next mostrarMensaje removes them.
        mensaje.setVisibility(View.GONE);
    }

    private int rotacion() {
        // From API 30 the activity's own display is used, falling back to the window manager's
        // default display.
        if (Build.VERSION.SDK_INT >= 30 && getDisplay() != null) return getDisplay().getRotation();
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    // ---------- la rotación del móvil ----------

    private DisplayManager.DisplayListener oyenteDePantalla;

    /**
     * Registers the display listener at most once and removes it only if it exists, so repeated
     * resumes and pauses stay balanced. A null handler delivers callbacks on the calling thread's
     * looper.
     */
    private void escucharLaPantalla(boolean si) {
        DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        if (dm == null) return;
        if (si && oyenteDePantalla == null) {
            dm.registerDisplayListener(oyenteDePantalla = new DisplayManager.DisplayListener() {
                @Override public void onDisplayChanged(int id) {
                    // Al girar el móvil, la proyección sigue la nueva rotación.
                    render.rotacion = rotacion();
                    // Marks the geometry as changed, so the renderer applies the new rotation.
                    render.geometriaCambiada = true;
                }
                @Override public void onDisplayAdded(int id) { }
                @Override public void onDisplayRemoved(int id) { }
            }, null);
        } else if (!si && oyenteDePantalla != null) {
            dm.unregisterDisplayListener(oyenteDePantalla);
            oyenteDePantalla = null;
        }
    }

    /**
     * Picks the English or Spanish string according to the INGLES extra read in onCreate.
     */
    private String t(String es, String en) { return ingles ? en : es; }
}
