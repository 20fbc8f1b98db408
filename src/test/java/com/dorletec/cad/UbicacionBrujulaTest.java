/*
 * Tests DorleTecActivity's static calls for position and compass under Robolectric. Fixes are fed
 * through the shadow LocationManager with a chosen provider, accuracy and age, and rotation-vector
 * events go through the shadow SensorManager. Before each test the engine file is deleted and the
 * static state is cleared; a new activity is then set up. The main looper's clock is advanced by
 * hand, so fix ages and elapsed times come out exact.
 */
package com.dorletec.cad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 12 and 13: the engine's calls for the position and the compass. */
@RunWith(RobolectricTestRunner.class)
public class UbicacionBrujulaTest {

    private Activity actividad;
    /**
     * Shadow of the activity's LocationManager; llega feeds fixes through it, and the tests read
     * its registered listeners.
     */
    private ShadowLocationManager gps;

    @Before
    public void preparar() throws Exception {
        Motor.borrar();
        // Static location, compass and HAY state is cleared here as well, so the activity is
        // always set up from a known state.
        olvidar();
        actividad = Robolectric.buildActivity(DorleTecActivity.class).setup().get();
        gps = shadowOf((LocationManager) actividad.getSystemService(Context.LOCATION_SERVICE));
        // Fixes up to 30 s old must fit after the clock's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    @After
    public void olvidar() throws Exception {
        DorleTecActivity.desactivarUbicacion();
        DorleTecActivity.desactivarBrujula();
        // HAY is a private static boolean, so it is reached by reflection and set with a null
        // target.
        Field hay = DorleTecActivity.class.getDeclaredField("HAY");
        hay.setAccessible(true);
        hay.setBoolean(null, false);
    }

    /**
     * Builds a fix edadMs old by stamping its elapsed realtime that many ms before the looper
     * clock, with altitude always 650. The idle call then delivers it to the listeners on the main
     * looper. For example, 31_000 gives a fix 31 s old.
     */
    private void llega(String proveedor, double lat, double lon, float precision, long edadMs) {
        Location l = new Location(proveedor);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(precision);
        l.setAltitude(650);
        l.setTime(System.currentTimeMillis());
        // Milliseconds to nanoseconds: 3_500 ms becomes 3_500_000_000 ns.
        l.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() - edadMs) * 1_000_000L);
        gps.simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves Robolectric's main-looper clock forward, which SystemClock follows, and runs any task
     * due in that time.
     */
    private static void pasan(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void unFixDelGpsLlegaAlMotorConSusOchoValores() {
        assertTrue(DorleTecActivity.activarUbicacion(actividad));
        llega(LocationManager.GPS_PROVIDER, 40.4168, -3.7038, 4f, 0);

        double[] u = DorleTecActivity.ubicacionActual();
        // Eight values: index 0 latitude, 1 longitude, 2 accuracy, 3 age in seconds, 4 altitude;
        // index 7 is 1.0 for this GPS fix.
        assertEquals(8, u.length);
        assertArrayEquals(new double[] { 40.4168, -3.7038, 4, 0 }, new double[] { u[0], u[1], u[2], u[3] }, 1e-3);
        assertEquals(650, u[4], 1e-6);
        assertEquals(1.0, u[7], 0);
        // Age is worked out when ubicacionActual is called, not when the fix arrived: 3_500 ms
        // later it reads 3.5.
        pasan(3_500);
        assertEquals(3.5, DorleTecActivity.ubicacionActual()[3], 1e-6);
    }

    @Test
    public void otroProveedorMenosPrecisoNoEntraEnCincoSegundosElMismoSi() {
        DorleTecActivity.activarUbicacion(actividad);
        llega(LocationManager.GPS_PROVIDER, 40.4168, -3.7038, 4f, 0);
        pasan(2_000);
        // A network fix of accuracy 20 comes 2 s after a GPS fix of 4, so it is not taken.
        llega(LocationManager.NETWORK_PROVIDER, 40.5, -3.8, 20f, 0);
        assertEquals(40.4168, DorleTecActivity.ubicacionActual()[0], 1e-9);
        assertEquals(1.0, DorleTecActivity.ubicacionActual()[7], 0);

        // Same provider: the worse accuracy 6 still replaces 4.
        llega(LocationManager.GPS_PROVIDER, 40.42, -3.70, 6f, 0);
        assertEquals(40.42, DorleTecActivity.ubicacionActual()[0], 1e-9);
        assertEquals(6, DorleTecActivity.ubicacionActual()[2], 1e-9);
        // Never replaced by an older reading, even from the same source.
        llega(LocationManager.GPS_PROVIDER, 41, -3, 1f, 1_000);
        assertEquals(40.42, DorleTecActivity.ubicacionActual()[0], 1e-9);
    }

    @Test
    public void unFixDeMasDeTreintaSegundosSeDescarta() {
        DorleTecActivity.activarUbicacion(actividad);
        // 31 s is past the 30 s limit, so no position is kept.
        llega(LocationManager.GPS_PROVIDER, 40.4168, -3.7038, 4f, 31_000);
        assertNull(DorleTecActivity.ubicacionActual());
    }

    @Test
    public void desactivarParaLasLecturasYGuardaLaUltima() {
        DorleTecActivity.activarUbicacion(actividad);
        llega(LocationManager.GPS_PROVIDER, 40.4168, -3.7038, 4f, 0);
        DorleTecActivity.desactivarUbicacion();

        // After deactivation no listener is left, so the next fix is never heard and the last one
        // stays.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        llega(LocationManager.GPS_PROVIDER, 41, -3, 4f, 0);
        assertEquals(40.4168, DorleTecActivity.ubicacionActual()[0], 1e-9);
    }

    @Test
    public void mirandoAlEsteElRumboEs90YConPosicionHayDeclinacion() {
        // Without a rotation-vector sensor hayBrujula and activarBrujula answer false, as the last
        // test shows.
        Sensor rotacion = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        SensorManager sensores = (SensorManager) actividad.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensores).addSensor(rotacion);
        assertTrue(DorleTecActivity.hayBrujula(actividad));
        assertTrue(DorleTecActivity.activarBrujula(actividad));
        assertNull(DorleTecActivity.rumboActual());

        // Lying flat, turned 90° clockwise about the vertical: the top of the screen faces east.
        float s = (float) Math.sqrt(0.5);
        shadowOf(sensores).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotacion).setValues(new float[] { 0, 0, -s, s })
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build());
        // r[0] is the heading in degrees, r[1] the declination (NaN with no fix yet) and r[2] the
        // sensor's accuracy status.
        double[] r = DorleTecActivity.rumboActual();
        assertEquals(90, r[0], 0.5);
        assertTrue(Double.isNaN(r[1]));
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, r[2], 0);

        DorleTecActivity.activarUbicacion(actividad);
        llega(LocationManager.GPS_PROVIDER, 40.4168, -3.7038, 4f, 0);
        // Once a fix is held, the declination becomes a number; for this position it is checked to
        // lie strictly between 0 and 5 degrees in size.
        double declinacion = DorleTecActivity.rumboActual()[1];
        assertTrue(Math.abs(declinacion) > 0 && Math.abs(declinacion) < 5);

        DorleTecActivity.desactivarBrujula();
        // Deactivating unregisters the sensor listener and drops the last heading.
        assertTrue(shadowOf(sensores).getListeners().isEmpty());
        assertNull(DorleTecActivity.rumboActual());
    }

    @Test
    public void sinSensorDeRotacionNoHayBrujula() {
        assertFalse(DorleTecActivity.hayBrujula(actividad));
        assertFalse(DorleTecActivity.activarBrujula(actividad));
    }
}
