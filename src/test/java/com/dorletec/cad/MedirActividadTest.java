/*
 * Drives MedirActividad's renderer directly on the test thread. Each mark moves the session's
 * camera pose 1.5 m above a point on the ground, asks for an action with pedir and runs one
 * onDrawFrame, as the GL thread would. Results come from the activity's private ultima field, read
 * by reflection, and are compared as display strings and counts. Session's openSessions and
 * setCameraHeldElsewhere let the retry test make the camera busy and count the sessions left open.
 */
package com.dorletec.cad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Job 18: measuring with the camera, the simulated phone looking straight down from 1.5 m. */
@RunWith(RobolectricTestRunner.class)
public class MedirActividadTest {
    /**
     * An x, y, z, w quaternion for -90 degrees about X, which turns the camera's forward axis,
     * negative Z, to point straight down.
     */
    private static final float[] ABAJO = { -0.70710678f, 0, 0, 0.70710678f };
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MedirActividad> control;
    private MedirActividad actividad;
    private MedirRender render;

    @Before
    public void empezar() throws Exception {
        Motor.borrar();
        // The camera permission is granted up front, so every test gets past the permission step.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void dosPuntosA150cmDanLaDistanciaYListoLaDevuelveAlMotor() throws Exception {
        medir();
        marcar(0, 0);
        // Two points 1.5 m apart along X complete one distance measurement.
        marcar(1.5f, 0);
        MedirRender.Foto f = foto();
        assertEquals("1.50 m", f.valor);
        assertEquals(1, f.hechas);
        assertEquals("distancia 1.50 m ± 2 cm", f.salida);
        // A third mark starts a new measurement and must leave the finished one as it was.
        marcar(3, 0);

        Configuration girado = new Configuration(app.getResources().getConfiguration());
        girado.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Swapping width and height imitates turning the phone to landscape.
        girado.screenWidthDp = girado.screenHeightDp;
        girado.screenHeightDp = app.getResources().getConfiguration().screenWidthDp;
        // The same instance comes back, so the activity was not recreated and its measurement
        // survives the turn.
        assertTrue(actividad == control.configurationChange(girado).get());
        assertEquals(1, foto().hechas);

        // Listo sends the finished measurement's output line to the engine and closes the screen.
        buscar(actividad.getWindow().getDecorView(), "Listo").performClick();

        assertTrue(Motor.lineas().contains("alTerminarMedicion distancia 1.50 m ± 2 cm"));
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void unRectanguloDe2Por3Mide6MetrosCuadrados() throws Exception {
        medir();
        // Mode 2 and the requests 12 and 3 frame the four corners of a 2 by 3 m rectangle, which
        // must give 2 × 3 = 6 m² as one measurement.
        render.modo = 2;
        render.pedir(12);
        marcar(0, 0);
        marcar(2, 0);
        marcar(2, 3);
        marcar(0, 3);
        render.pedir(3);
        render.onDrawFrame(null);
        assertEquals("6.00 m²", foto().valor);
        assertEquals(1, foto().hechas);
    }

    @Test
    public void laCalibracionGuardadaEscalaLaMedida() throws Exception {
        // A stored factor of 1.02 scales the shown value, so 1.5 m becomes 1.53 m, while
        // ultimaDistancia keeps the raw 1.5.
        app.getSharedPreferences("dorletec_medir", 0).edit().putFloat("factor", 1.02f).commit();
        medir();
        marcar(0, 0);
        marcar(0, 1.5f);
        assertEquals("1.53 m", foto().valor);
        assertEquals(1.5f, foto().ultimaDistancia, 1e-4f);
    }

    @Test
    public void deshacerQuitaElPuntoYLuegoLaMedidaYBorrarTodoLasQuita() throws Exception {
        medir();
        marcar(0, 0);
        marcar(1, 0);
        marcar(2, 0);
        // After the finished pair, the third mark is the only point of the current measurement.
        assertEquals(1, foto().puntosActual);
        // Per the assertions, request 2 first removes that point, and on the next call removes the
        // finished measurement and its output.
        render.pedir(2);
        render.onDrawFrame(null);
        assertEquals(0, foto().puntosActual);
        assertEquals(1, foto().hechas);
        render.pedir(2);
        render.onDrawFrame(null);
        assertEquals(0, foto().hechas);
        assertNull(foto().salida);

        marcar(0, 0);
        marcar(1, 0);
        // Request 4 clears everything, leaving no measurement and an empty value.
        render.pedir(4);
        render.onDrawFrame(null);
        assertEquals(0, foto().hechas);
        assertEquals("", foto().valor);
    }

    @Test
    public void conLaCamaraOcupadaCadaReintentoCierraSuSesionYAlSoltarlaSeMide() throws Exception {
        int antes = Session.openSessions();
        // Makes the camera busy so the start and every retry fail; each failed attempt must close
        // its own session, so the open count ends where it began.
        Session.setCameraHeldElsewhere(true);
        try {
            arrancar();
            for (int i = 0; i < 3; i++) buscar(actividad.getWindow().getDecorView(), "Reintentar").performClick();
            assertEquals(antes, Session.openSessions());
        } finally {
            // Released in finally, so a failed assertion cannot leave the camera busy for later
            // tests.
            Session.setCameraHeldElsewhere(false);
        }
        // Once the camera is free, a single retry opens exactly one session and the renderer gets
        // it.
        buscar(actividad.getWindow().getDecorView(), "Reintentar").performClick();
        assertNotNull(((MedirRender) campo("render")).sesion);
        assertEquals(antes + 1, Session.openSessions());
    }

    @Test
    public void sinArcoreNiGooglePlayLoDice() throws Exception {
        // With no ARCore package installed, the screen says so and no session is opened.
        actividad = Robolectric.buildActivity(MedirActividad.class).setup().get();
        assertNotNull(buscar(actividad.getWindow().getDecorView(), "Este teléfono no tiene Google Play"));
        assertNull(((MedirRender) campo("render")).sesion);
    }

    /** ARCore installed: start, accept the notice and give the renderer its surface. */
    private void medir() throws Exception {
        arrancar();
        render = (MedirRender) campo("render");
        assertNotNull(render.sesion);
        // Makes the surface calls the GL view would make, with a 1080 by 1920 viewport, before any
        // frame is drawn.
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, 1080, 1920);
    }

    /** ARCore installed: start and accept the notice. */
    private void arrancar() {
        PackageInfo arcore = new PackageInfo();
        arcore.packageName = "com.google.ar.core";
        // Installs ARCore with its ApplicationInfo filled in, then accepts the start notice by
        // clicking Continuar on the latest dialog.
        arcore.applicationInfo = new ApplicationInfo();
        arcore.applicationInfo.packageName = arcore.packageName;
        shadowOf(app.getPackageManager()).installPackage(arcore);
        control = Robolectric.buildActivity(MedirActividad.class).setup();
        actividad = control.get();
        buscar(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Continuar").performClick();
    }

    /** Puts the phone above (x, 0, z) and marks what the crosshair sees, as the GL thread would. */
    private void marcar(float x, float z) {
        // The pose is 1.5 m up over (x, z) and looks down, so the crosshair falls on the ground
        // point straight below.
        render.sesion.setCameraPose(new Pose(new float[] { x, 1.5f, z }, ABAJO));
        render.pedir(1);
        render.onDrawFrame(null);
    }

    private MedirRender.Foto foto() throws Exception {
        return (MedirRender.Foto) campo("ultima");
    }

    private Object campo(String nombre) throws Exception {
        Field f = MedirActividad.class.getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(actividad);
    }

    private static View buscar(View v, String texto) {
        // Depth-first search for a TextView whose text equals the given string exactly; returns
        // the first match, or null if there is none.
        if (v instanceof TextView && texto.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hallada = buscar(((ViewGroup) v).getChildAt(i), texto);
                if (hallada != null) return hallada;
            }
        }
        return null;
    }
}
