/*
 * Draws the measuring overlay above the camera from the latest MedirRender.Foto: shaded areas,
 * haloed segments, an optional dashed vertical, points, text pills and a centre reticle. poner
 * swaps the snapshot and schedules a redraw, and onDraw paints it back to front, so labels and the
 * reticle sit above the geometry. Snapshot coordinates are already screen pixels, while widths and
 * radii are dp multiplied by densidad. The Paints and the Path are shared by every step, so each
 * step sets the style and dash it needs.
 */
package com.dorletec.cad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

/**
 * Dibuja sobre la cámara las marcas del modo Medir: áreas, líneas, puntos,
 * rótulos y la mira. Todas las formas llegan ya en píxeles de pantalla.
 */
final class MedirCapa extends View {

    private final Mat.Colores colores;
    /**
     * Pixels per dp, used to scale every stroke width, radius and pill size.
     */
    private final float densidad;

    private final Paint linea = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint relleno = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letra = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pastilla = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path camino = new Path();
    private final RectF caja = new RectF();

    /**
     * volatile so a snapshot set on any thread is visible to onDraw on the UI thread.
     */
    private volatile MedirRender.Foto foto; // null hasta el primer poner()

    MedirCapa(Context c, Mat.Colores colores) {
        super(c);
        this.colores = colores;
        densidad = getResources().getDisplayMetrics().density;
        linea.setStyle(Paint.Style.STROKE);
        linea.setStrokeCap(Paint.Cap.ROUND);
        linea.setStrokeJoin(Paint.Join.ROUND);
        halo.setStyle(Paint.Style.STROKE);
        halo.setStrokeCap(Paint.Cap.ROUND);
        // Only the halo's width and dash change later; its translucent black colour is set once
        // here.
        halo.setColor(Color.argb(120, 0, 0, 0));
        relleno.setStyle(Paint.Style.FILL);
        letra.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics()));
        letra.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        letra.setTextAlign(Paint.Align.CENTER);
        pastilla.setStyle(Paint.Style.FILL);
    }

    void poner(MedirRender.Foto nueva) {
        foto = nueva;
        // postInvalidateOnAnimation may be called off the UI thread and redraws on the next frame.
        postInvalidateOnAnimation();
    }

    @Override protected void onDraw(Canvas o) {
        // Local copy so the whole frame uses one snapshot even if poner runs meanwhile.
        MedirRender.Foto f = foto;
        if (f == null) return;

        // Áreas: polígono completo con relleno tenue (la línea de cierre es
        // automática en Path.close()).
        for (float[] a : f.areas) {
            camino.reset();
            // Each area is a flat x,y array and needs at least one pair; each is filled at 25%
            // accent with no outline.
            camino.moveTo(a[0], a[1]);
            for (int i = 2; i < a.length; i += 2) camino.lineTo(a[i], a[i + 1]);
            camino.close();
            relleno.setColor(Mat.alfa(colores.acento, 0.25f));
            o.drawPath(camino, relleno);
        }

        // Líneas: halo oscuro debajo y trazo encima; si l[4] > 0 van
        // discontinuas y en blanco.
        for (float[] l : f.lineas) {
            // l[0..3] are the endpoints and l[4] the flag. The 6 dp halo under the 3 dp line
            // leaves a 1.5 dp dark edge on each side, and both get the same dash so their gaps
            // line up.
            boolean cerrada = l[4] > 0;
            halo.setStrokeWidth(6 * densidad);
            halo.setPathEffect(cerrada ? new DashPathEffect(
                    new float[] { 10 * densidad, 7 * densidad }, 0) : null);
            o.drawLine(l[0], l[1], l[2], l[3], halo);
            linea.setStrokeWidth(3 * densidad);
            linea.setColor(cerrada ? 0xFFFFFFFF : colores.acento);
            linea.setPathEffect(cerrada ? new DashPathEffect(
                    new float[] { 10 * densidad, 7 * densidad }, 0) : null);
            o.drawLine(l[0], l[1], l[2], l[3], linea);
        }

        if (f.vertical != null) { // vertical discontinua en blanco
            linea.setPathEffect(new DashPathEffect(new float[] { 6 * densidad, 6 * densidad }, 0));
            linea.setColor(0xFFFFFFFF);
            linea.setStrokeWidth(2 * densidad);
            o.drawLine(f.vertical[0], f.vertical[1], f.vertical[2], f.vertical[3], linea);
            // Clears the dash so the dots and the reticle drawn later with linea stay solid.
            linea.setPathEffect(null);
        }
        for (float[] p : f.puntos) { // punto con borde blanco
            relleno.setColor(0xFFFFFFFF);
            // An 8 dp white disc under a 5.5 dp accent disc leaves a 2.5 dp white ring.
            o.drawCircle(p[0], p[1], 8 * densidad, relleno);
            relleno.setColor(colores.acento);
            o.drawCircle(p[0], p[1], 5.5f * densidad, relleno);
        }
        for (Object[] r : f.rotulos) {
            // Each entry holds a Float x, a Float y and the String text; any other types make
            // these casts throw ClassCastException.
            float cx = (Float) r[0], cy = (Float) r[1];
            rotulo(o, cx, cy, (String) r[2]);
        }

        mira(o, f);
    }

    private void rotulo(Canvas o, float cx, float cy, String texto) {
        // The pill is the text width plus 10 dp on each side and 26 dp high; a corner radius of
        // half the height rounds its ends fully. The baseline is centred the same way as in
        // Segmentado.
        float ancho = letra.measureText(texto) + 20 * densidad;
        float alto = 26 * densidad;
        caja.set(cx - ancho / 2, cy - alto / 2, cx + ancho / 2, cy + alto / 2);
        pastilla.setColor(Mat.alfa(colores.superficie, 0.92f));
        o.drawRoundRect(caja, alto / 2, alto / 2, pastilla);
        letra.setColor(colores.texto);
        o.drawText(texto, cx, cy - (letra.descent() + letra.ascent()) / 2f, letra);
    }

    private void mira(Canvas o, MedirRender.Foto f) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The anchored ring is drawn only when estado is 2 and the snapshot has a ring; otherwise
        // a 22 dp translucent circle sits at the view centre. The halo's dash is cleared because
        // the segment loop may have left one set.
        boolean anclada = f.estado == 2;
        if (anclada && f.anillo != null) {
            camino.reset();
            camino.moveTo(f.anillo[0], f.anillo[1]);
            for (int i = 2; i < f.anillo.length; i += 2) camino.lineTo(f.anillo[i], f.anillo[i + 1]);
            camino.close();
            halo.setPathEffect(null);
            halo.setStrokeWidth(5 * densidad);
            o.drawPath(camino, halo);
            linea.setPathEffect(null);
            linea.setStrokeWidth(2.5f * densidad);
            linea.setColor(colores.acento);
            o.drawPath(camino, linea);
        } else { // círculo de puntería mientras no hay anillo anclado
            linea.setPathEffect(null);
            linea.setStrokeWidth(2 * densidad);
            linea.setColor(Color.argb(150, 255, 255, 255));
            o.drawCircle(cx, cy, 22 * densidad, linea);
        }
        // punto central
        relleno.setColor(anclada ? 0xFFFFFFFF : Color.argb(150, 255, 255, 255));
        o.drawCircle(cx, cy, 4 * densidad, relleno);
        relleno.setColor(Color.argb(120, 0, 0, 0));
        o.drawCircle(cx, cy, 1.5f * densidad, relleno);
    }
}
