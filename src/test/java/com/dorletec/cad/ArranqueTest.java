/*
 * Starts the main activity with an intent whose Cortina.ABRIR extra is "brujula", then checks the
 * lines Motor records: one intent line naming "dorletec:brujula" and at least one margins line.
 * The last assert shows the extra has been taken off that same intent object, not only read.
 */
package com.dorletec.cad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start, as a tile starts the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    @Before
    public void limpiar() throws Exception {
        Motor.borrar();
    }

    @Test
    public void unCuadroAbreLaBrujulaYElMotorRecibeLosMargenes() throws Exception {
        Intent desdeLaCortina = new Intent().putExtra(Cortina.ABRIR, "brujula");
        Robolectric.buildActivity(DorleTecActivity.class, desdeLaCortina).setup();

        assertTrue(Motor.lineas().contains("alLlegarIntencion dorletec:brujula"));
        assertTrue(Motor.lineas().stream().anyMatch(l -> l.startsWith("alCambiarMargenes ")));
        assertEquals(null, desdeLaCortina.getStringExtra(Cortina.ABRIR));
    }
}
