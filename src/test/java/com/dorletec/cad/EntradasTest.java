/*
 * Exercises what reaches the engine from outside: the start-up probe for camera measuring,
 * keyboard text, new intents and the image picker. Each test opens DorleTecActivity, feeds it
 * input through Robolectric, and checks either the probe's answer or the lines recorded by Motor.
 * Motor is cleared before each test.
 */
package com.dorletec.cad;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 (the start's probes), 3 (keyboard), 4 (intents) and 5 (image picker). */
@RunWith(RobolectricTestRunner.class)
public class EntradasTest {

    @Before
    public void limpiar() throws Exception {
        Motor.borrar();
    }

    private static ActivityController<DorleTecActivity> abrir() {
        // Starts the screen with an empty intent and runs it through setup, up to resumed and
        // visible.
        return Robolectric.buildActivity(DorleTecActivity.class, new Intent()).setup();
    }

    /** The probe is once per process: forget its answer, as a new process would start. */
    private static int arrancarDeNuevo() {
        // The probe's answer and its in-progress flag are static, so both are reset by reflection:
        // -1 for no answer yet and false so a new probe may start.
        ReflectionHelpers.setStaticField(DorleTecActivity.class, "CAMARA", -1);
        ReflectionHelpers.setStaticField(DorleTecActivity.class, "comprobandoCamara", false);
        abrir();
        // Advances the main looper by 15 seconds, so delayed work from the probe runs before its
        // answer is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        return DorleTecActivity.puedeMedirConCamara();
    }

    @Test
    public void elArranqueMiraLaCamaraYLaBrujula() {
        var app = RuntimeEnvironment.getApplication();
        var pm = shadowOf(app.getPackageManager());
        var brujula = new ComponentName(app, CortinaBrujula.class);

        // With no camera feature the probe answers 0 and the compass tile is disabled.
        pm.setSystemFeature("android.hardware.camera.any", false);
        assertEquals(0, arrancarDeNuevo());
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(brujula));

        // The camera feature, the ARCore package and a rotation vector sensor together give 1 and
        // put the compass tile back in its default state.
        pm.setSystemFeature("android.hardware.camera.any", true);
        PackageInfo arcore = new PackageInfo();
        arcore.packageName = "com.google.ar.core";
        pm.installPackage(arcore);
        shadowOf(app.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        assertEquals(1, arrancarDeNuevo());
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getComponentEnabledSetting(brujula));
    }

    @Test
    public void elTextoDelTecladoLlegaEntero() throws Exception {
        DorleTecActivity pantalla = abrir().get();
        // A key event that carries a whole string, as a virtual keyboard sends text with no single
        // key code. Dispatch must report it handled, and the engine must get all four characters
        // in one line.
        KeyEvent texto = new KeyEvent(SystemClock.uptimeMillis(), "hola",
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0);

        assertTrue(pantalla.getWindow().getDecorView().dispatchKeyEvent(texto));
        assertTrue(Motor.lineas().contains("alEscribirElTeclado hola"));
    }

    @Test
    public void lasIntencionesNuevasLleganAlMotor() throws Exception {
        ActivityController<DorleTecActivity> pantalla = abrir();

        // A viewed file is passed on as its URI unchanged.
        pantalla.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://x/plano.dxf")));
        // A tile's request arrives as the ABRIR extra and is passed on as dorletec: followed by
        // its value.
        pantalla.newIntent(new Intent().putExtra(Cortina.ABRIR, "coordenada"));

        List<String> oido = Motor.lineas();
        assertTrue(oido.contains("alLlegarIntencion content://x/plano.dxf"));
        assertTrue(oido.contains("alLlegarIntencion dorletec:coordenada"));
    }

    @Test
    public void elSelectorDevuelveLasImagenesEnOrden() throws Exception {
        DorleTecActivity pantalla = abrir().get();
        ShadowActivity sombra = shadowOf(pantalla);

        // The request code goes both to the picker call and into the engine's result line.
        pantalla.elegirImagenes(7);
        ShadowActivity.IntentForResult pedido = sombra.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pedido.intent.getAction());
        assertEquals(7, pedido.requestCode);
        // Two picked images come back as clip data, and the engine must list them in the order
        // given.
        ClipData dos = ClipData.newRawUri("", Uri.parse("content://x/1"));
        dos.addItem(new ClipData.Item(Uri.parse("content://x/2")));
        Intent respuesta = new Intent();
        respuesta.setClipData(dos);
        sombra.receiveResult(pedido.intent, Activity.RESULT_OK, respuesta);

        pantalla.elegirImagenes(7);
        // A cancelled pick still reports, with an empty list under the same request code.
        sombra.receiveResult(sombra.getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        List<String> oido = Motor.lineas();
        assertTrue(oido.contains("alLlegarResultados 7 [content://x/1, content://x/2]"));
        assertTrue(oido.contains("alLlegarResultados 7 []"));
    }
}
