/*
 * Builds the app's Material 3 look entirely in code: a colour palette object, colour helpers,
 * rounded ripple backgrounds, styled text views, buttons, cards, layout-parameter shortcuts and
 * two self-drawn views. Screens build one Colores and pass it to the button factories and to
 * Segmentado, which read its roles when they build or draw. Every button and icon factory goes
 * through texto, forma and conOnda, so a change to shape or ripple there reaches every control.
 * Sizes are given in dp and turned into pixels by dp, which needs a Context for the display
 * metrics. Icono draws its glyphs on a 24-unit canvas scaled to the view, and Segmentado draws and
 * hit-tests equal-width segments.
 */
package com.dorletec.cad;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Diseño Material 3 desde código: color, forma, tipografía y los componentes
 * que la app usa. Un solo sitio donde vive el lenguaje visual: pantallas y
 * controles solo piden «texto acento», «tarjeta»… y heredan tonos,
 * radios y espaciados coherentes.
 *
 * Las formas redondeadas y el ripple salen de GradientDrawable /
 * RippleDrawable, ambos nativos de Android. La tipografía es la del
 * sistema y los iconos se dibujan con Path.
 */
final class Mat {
    /**
     * Private constructor: every member is static or nested, so the class is never instantiated.
     */
    private Mat() {}

    // ---------- color ----------

    /** Sistema de color Material 3: cada rol tiene su pareja «sobre …». */
    static final class Colores {
        /**
         * Colour roles as ARGB ints, filled by position from the input array: index 0 is fondo and
         * index 11 is resalte.
         */
        final int fondo, superficie, texto, tenue, acento, sobreAcento;
        final int separador, error, ok, ambar, panel, resalte;
        final boolean oscuro;

        /**
         * Copies the twelve roles by position; entries past index 11 are ignored.
         */
        Colores(int[] p, boolean oscuro) {
            // Si el tema llega incompleto, tema oscuro completo antes que
            // una pantalla parcial.
            if (p == null || p.length < 12) {
                p = new int[] { 0xFF1E2124, 0xFF383C41, 0xFFE6E6E6, 0xFFA0A4A8,
                        0xFF4FC3D9, 0xFF0B1A1E, 0xFF4A4E54, 0xFFFF6B6B, 0xFF5CC97B,
                        0xFFE8A33D, 0xFF303338, 0xFF44494F };
                // The fallback also overrides the caller's flag, so a null or short array always
                // yields a dark palette.
                oscuro = true;
            }
            fondo = p[0]; superficie = p[1]; texto = p[2]; tenue = p[3];
            acento = p[4]; sobreAcento = p[5]; separador = p[6];
            error = p[7]; ok = p[8]; ambar = p[9]; panel = p[10]; resalte = p[11];
            this.oscuro = oscuro;
        }

        /** Tono acento lavado para contenedores. */
        int contenedor() { return mezcla(acento, superficie, 0.30f); }
    }

    /** Mezcla dos colores: t=1 devuelve a, t=0 devuelve b. */
    static int mezcla(int a, int b, float t) {
        // Each channel is a linear blend truncated to int, for example red 200 in a and 100 in b
        // with t=0.30 give 60 + 70 = 130. Color.rgb always sets alpha to 255, so the result is
        // opaque whatever the inputs' alpha.
        return Color.rgb(
                (int) (Color.red(a) * t + Color.red(b) * (1 - t)),
                (int) (Color.green(a) * t + Color.green(b) * (1 - t)),
                (int) (Color.blue(a) * t + Color.blue(b) * (1 - t)));
    }

    /** El mismo color con una opacidad de 0 a 1. */
    static int alfa(int color, float opacidad) {
        // Keeps the RGB bits and replaces the alpha byte with opacidad scaled to 0–255 and
        // rounded: 0.20 gives 51 and 0.92 gives round(234.6) = 235. Expects opacidad between 0 and
        // 1.
        return (color & 0x00FFFFFF) | (Math.round(opacidad * 255) << 24);
    }

    // ---------- forma y efectos ----------

    static int dp(Context c, float v) {
        // Converts dp to pixels with the screen density and rounds to the nearest pixel; at
        // density 2.0, 24 dp gives 48 px.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    /**
     * The radius goes to setCornerRadius unchanged, and that method works in pixels; callers in
     * this class pass values already run through dp.
     */
    static GradientDrawable forma(int color, float radio) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radio);
        return g;
    }

    /** Cualquier fondo con onda de tinta (ripple M3) al pulsar. */
    static Drawable conOnda(Drawable fondo, int tinta, float radio) {
        // The ripple colour is the tint at 20% opacity, drawn over fondo as its content. The white
        // rounded shape is a mask, so only its outline counts and keeps the ripple inside the same
        // corners as the background.
        return new RippleDrawable(ColorStateList.valueOf(alfa(tinta, 0.20f)),
                fondo, forma(0xFFFFFFFF, radio));
    }

    // ---------- tipografía ----------

    static TextView texto(Context c, String s, float sp, int color, boolean medio) {
        // Size is in sp, so it follows the user's font scale; medio switches to the system
        // medium-weight sans family, otherwise the default typeface stays.
        TextView v = new TextView(c);
        v.setText(s);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        if (medio) v.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return v;
    }

    // ---------- botones (M3) ----------

    /** Relleno: la acción principal de cada pantalla. */
    static TextView botonRelleno(Context c, Colores m, String s) {
        TextView b = texto(c, s, 15, m.sobreAcento, true);
        // A 24 dp radius is half the 48 dp minimum height, so at that height the button is a full
        // pill.
        float r = dp(c, 24);
        b.setBackground(conOnda(forma(m.acento, r), m.sobreAcento, r));
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(c, 48));
        b.setPadding(dp(c, 24), 0, dp(c, 24), 0);
        return b;
    }

    /** Texto: acción secundaria, sin peso visual. */
    static TextView botonTexto(Context c, Colores m, String s) {
        TextView b = texto(c, s, 15, m.acento, true);
        float r = dp(c, 20);
        // Fully transparent fill, so only the accent ripple shows when pressed; the 20 dp radius
        // is half the 40 dp minimum height.
        b.setBackground(conOnda(forma(0x00000000, r), m.acento, r));
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(c, 40));
        b.setPadding(dp(c, 14), 0, dp(c, 14), 0);
        return b;
    }

    /** Tonal: acción media, acento lavado. */
    static TextView botonTonal(Context c, Colores m, String s) {
        TextView b = texto(c, s, 15, m.texto, true);
        float r = dp(c, 24);
        // Same 48 dp pill as the filled button, but on the contenedor() tone with normal text
        // colour and narrower side padding.
        b.setBackground(conOnda(forma(m.contenedor(), r), m.texto, r));
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(c, 48));
        b.setPadding(dp(c, 20), 0, dp(c, 20), 0);
        return b;
    }

    /** Botón de icono: área táctil completa con onda circular. */
    static Icono botonIcono(Context c, int tipo, int color, int fondo) {
        Icono i = new Icono(c, tipo, color);
        int n = dp(c, 48);
        // Fixed 48 dp square as LinearLayout params, so the parent is expected to be a
        // LinearLayout; radius n/2 turns the shape and ripple mask into a circle.
        i.setLayoutParams(new LinearLayout.LayoutParams(n, n));
        float r = n / 2f;
        i.setBackground(conOnda(forma(fondo, r), color, r));
        // Clickable so the view takes pressed state and the ripple responds even before a listener
        // is attached.
        i.setClickable(true);
        return i;
    }

    /** FAB grande: acento, esquinas redondeadas y elevación. */
    static Icono flotanteGrande(Context c, Colores m) {
        Icono f = new Icono(c, Icono.AGREGAR, m.sobreAcento);
        int n = dp(c, 88);
        // 28 dp corners on an 88 dp square give a rounded square, not a circle; the AGREGAR glyph
        // grows with this size in Icono.onDraw.
        float r = dp(c, 28);
        f.setLayoutParams(new LinearLayout.LayoutParams(n, n));
        f.setBackground(conOnda(forma(m.acento, r), m.sobreAcento, r));
        // The 6 dp elevation casts a shadow outlined by the rounded background.
        f.setElevation(dp(c, 6));
        f.setClickable(true);
        return f;
    }

    // ---------- contenedores ----------

    static LinearLayout tarjeta(Context c, int color, float radioDp) {
        LinearLayout t = new LinearLayout(c);
        t.setOrientation(LinearLayout.VERTICAL);
        // Unlike forma, the radius is converted from dp here; the 16 dp padding applies on all
        // four sides.
        t.setBackground(forma(color, dp(c, radioDp)));
        int m = dp(c, 16);
        t.setPadding(m, m, m, m);
        return t;
    }

    // ---------- parámetros de layout cortos ----------

    static LinearLayout.LayoutParams ancho(int w, int h, float peso) {
        // With width 0 and a weight, LinearLayout shares the free space among children in
        // proportion to their weights.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.weight = peso;
        return p;
    }

    static ViewGroup.MarginLayoutParams margen(ViewGroup.MarginLayoutParams p,
                                               int l, int t, int r, int b) {
        // Margins are in pixels; returns the same params object so the call can be nested inside
        // setLayoutParams.
        p.setMargins(l, t, r, b);
        return p;
    }

    // ---------- iconos (todos dibujados: nada depende del sistema) ----------

    /** Iconos vectoriales de trazo redondeado sobre un lienzo de 24 unidades. */
    static final class Icono extends View {
        /**
         * Values for tipo; any other number draws nothing because the switch has no default
         * branch.
         */
        static final int ATRAS = 0, MAS = 1, DESHACER = 2, VISTO = 3,
                AGREGAR = 4, CAMARA = 5, AVISO = 6, CERRAR = 7;

        private final int tipo;
        private int tinta;
        /**
         * Paint and Path are reused across draws so onDraw allocates nothing; style, width, colour
         * and path are reset at the start of every draw.
         */
        private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path camino = new Path();

        Icono(Context c, int tipo, int tinta) {
            super(c);
            this.tipo = tipo;
            this.tinta = tinta;
            // Caps and joins are set once because no glyph changes them; style and width are set
            // per draw because some glyphs do.
            pincel.setStrokeCap(Paint.Cap.ROUND);
            pincel.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * Changes the colour and invalidates so the next frame draws in it.
         */
        void tinta(int color) { tinta = color; invalidate(); }

        @Override public void setEnabled(boolean on) {
            super.setEnabled(on);
            // setAlpha dims the whole view, background ripple included.
            setAlpha(on ? 1f : 0.38f); // regla M3: opacidad del 38% cuando no se puede usar
        }

        @Override protected void onDraw(Canvas o) {
            int boxW = getWidth(), boxH = getHeight();
            // El lienzo de los iconos es 24 unidades; el de AGREGAR crece
            // con la vista, el resto se limita a 24 dp.
            float W = Math.min(boxW, boxH);
            // Example: a 48 dp button at density 2 is 96 px square, so W*0.5 and 24 dp are both 48
            // px, tam = 48 and s = 2. The 88 dp FAB at that density is 176 px, so AGREGAR gets tam
            // = 73.92.
            float tam = tipo == AGREGAR ? W * 0.42f : Math.min(W * 0.5f, dp(getContext(), 24));
            float s = tam / 24f;
            o.save();
            // Centres the glyph box, then the scale maps the 24-unit coordinates below onto tam
            // pixels. The stroke width is in those units too, so 2.2 becomes 4.4 px at s = 2.
            o.translate((boxW - tam) / 2f, (boxH - tam) / 2f);
            o.scale(s, s);
            pincel.setColor(tinta);
            pincel.setStyle(Paint.Style.STROKE);
            pincel.setStrokeWidth(2.2f);
            camino.reset();
            switch (tipo) {
                case ATRAS: // ← flecha
                    o.drawLine(4, 12, 20, 12, pincel);
                    o.drawLine(4, 12, 11, 5, pincel);
                    o.drawLine(4, 12, 11, 19, pincel);
                    break;
                case MAS: // ⋮ tres puntos en vertical
                    // FILL is left set after this glyph; the next draw sets STROKE again above.
                    pincel.setStyle(Paint.Style.FILL);
                    o.drawCircle(12, 5, 2f, pincel);
                    o.drawCircle(12, 12, 2f, pincel);
                    o.drawCircle(12, 19, 2f, pincel);
                    break;
                case DESHACER: // ↶ deshacer
                    camino.moveTo(9, 6); camino.lineTo(4, 11); camino.lineTo(9, 16);
                    o.drawPath(camino, pincel);
                    // Reset before the tail so the arrow head is not stroked a second time along
                    // with it.
                    camino.reset();
                    camino.moveTo(4, 11); camino.lineTo(14, 11);
                    camino.cubicTo(18, 11, 20, 14, 20, 16);
                    camino.cubicTo(20, 18.5f, 18, 20, 15, 20);
                    o.drawPath(camino, pincel);
                    break;
                case VISTO: // ✓ validar
                    camino.moveTo(4, 12.5f); camino.lineTo(9.5f, 18); camino.lineTo(20, 6.5f);
                    o.drawPath(camino, pincel);
                    break;
                case AGREGAR: // ＋ (FAB)
                    pincel.setStrokeWidth(2.6f);
                    o.drawLine(12, 3, 12, 21, pincel);
                    o.drawLine(3, 12, 21, 12, pincel);
                    break;
                case CAMARA:
                    camino.moveTo(3, 8); camino.lineTo(7, 8); camino.lineTo(9, 5);
                    camino.lineTo(15, 5); camino.lineTo(17, 8); camino.lineTo(21, 8);
                    camino.lineTo(21, 19); camino.lineTo(3, 19); camino.close();
                    o.drawPath(camino, pincel);
                    o.drawCircle(12, 13, 3.5f, pincel);
                    break;
                case AVISO: // ⓘ
                    o.drawCircle(12, 12, 9, pincel);
                    o.drawLine(12, 7, 12, 13, pincel);
                    pincel.setStyle(Paint.Style.FILL);
                    o.drawCircle(12, 16.5f, 1.3f, pincel);
                    break;
                case CERRAR:
                    o.drawLine(6, 6, 18, 18, pincel);
                    o.drawLine(18, 6, 6, 18, pincel);
                    break;
            }
            // Pairs with save() so the translate and scale do not carry over to later drawing on
            // this canvas.
            o.restore();
        }
    }

    // ---------- segmentado ----------

    /**
     * Opciones en una barra: la elegida va en el color «contenedor» y
     * lleva un check delante, igual que un chip de selección de M3.
     */
    static final class Segmentado extends View {
        /**
         * Called only when a touch picks a different option; elegir() from code does not notify
         * it.
         */
        interface Oyente { void alElegir(int indice); }

        private final String[] opciones;
        /**
         * Index of the highlighted option; the segment touched last replaces it.
         */
        private int elegida;
        private final Colores m;
        private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint letra = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF caja = new RectF();
        private final Path recorte = new Path();
        private Oyente oyente;

        Segmentado(Context c, Colores m, String[] opciones, int elegida) {
            super(c);
            this.m = m; this.opciones = opciones; this.elegida = elegida;
            letra.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 14, c.getResources().getDisplayMetrics()));
            letra.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            letra.setTextAlign(Paint.Align.CENTER);
            setClickable(true);
        }

        /**
         * Holds a single listener, replacing any previous one; null stops notifications.
         */
        void alElegir(Oyente o) { oyente = o; }
        void elegir(int i) { elegida = i; invalidate(); }

        @Override protected void onMeasure(int ws, int hs) {
            // Takes the full offered width and always 40 dp of height, ignoring the height spec,
            // so radius in onDraw is 20 dp.
            setMeasuredDimension(MeasureSpec.getSize(ws), dp(getContext(), 40));
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Acts only when the finger lifts; returning true for every event keeps the gesture
            // coming to this view, so ACTION_UP does arrive.
            if (e.getAction() == MotionEvent.ACTION_UP) {
                // Example: width 300 with three options gives 100 px segments, so x = 250 picks
                // index 2. The clamp maps a lift outside the view to the nearest end segment.
                int i = (int) (e.getX() / (getWidth() / (float) opciones.length));
                i = Math.max(0, Math.min(opciones.length - 1, i));
                if (i != elegida) {
                    elegir(i);
                    performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                    if (oyente != null) oyente.alElegir(i);
                }
                performClick(); // accesibilidad: el evento de pulsado pasa por aquí
            }
            return true;
        }

        @Override public boolean performClick() { return super.performClick(); }

        @Override protected void onDraw(Canvas o) {
            int alto = getHeight(), ancho = getWidth();
            float radio = alto / 2f;
            float grosor = dp(getContext(), 1);
            // Inset by half the stroke width so the 1 dp outline lies fully inside the view and is
            // not cut at its edges.
            caja.set(grosor / 2, grosor / 2, ancho - grosor / 2, alto - grosor / 2);
            recorte.reset();
            recorte.addRoundRect(caja, radio, radio, Path.Direction.CW);
            // segmento is the width of one segment: the view width divided by the option count.
            float segmento = ancho / (float) opciones.length;
            o.save();
            o.clipPath(recorte); // el relleno no debe salirse de las esquinas redondas
            pincel.setStyle(Paint.Style.FILL);
            pincel.setColor(m.contenedor());
            o.drawRect(elegida * segmento, 0, segmento * (elegida + 1), alto, pincel);
            o.restore();
            pincel.setStyle(Paint.Style.STROKE);
            // Stroke width and colour are set again on each draw because the check marks below
            // leave pincel at 2 dp and the text colour.
            pincel.setStrokeWidth(grosor);
            pincel.setColor(m.separador);
            o.drawRoundRect(caja, radio, radio, pincel);
            for (int i = 1; i < opciones.length; i++) // separador entre opciones
                o.drawLine(i * segmento, 0, i * segmento, alto, pincel);
            letra.setColor(m.texto);
            // Centres the text vertically: ascent is negative, so ascent −13 and descent 3 give
            // base = radio + 5.
            float base = radio - (letra.descent() + letra.ascent()) / 2f;
            for (int i = 0; i < opciones.length; i++) {
                float cx = i * segmento + segmento / 2f;
                if (i == elegida) { // check delante de la opción elegida; el texto se desplaza
                    float anchoTexto = letra.measureText(opciones[i]);
                    float tamCheck = dp(getContext(), 16);
                    // Moves the label right by half the check width so check and text are centred
                    // as a pair. Example: segment 0 of width 100, a 32 px check and 40 px of text
                    // give cx = 66 and x = 14. The check then spans 14–38 and the text 46–86,
                    // centred on 50.
                    cx += tamCheck / 2f;
                    float x = cx - anchoTexto / 2f - tamCheck;
                    pincel.setStrokeWidth(dp(getContext(), 2));
                    pincel.setColor(m.texto);
                    // The check is two strokes: down-right over 30% of its size, then up-right to
                    // 75%, centred on the middle line.
                    o.drawLine(x, radio, x + tamCheck * 0.3f, radio + tamCheck * 0.3f, pincel);
                    o.drawLine(x + tamCheck * 0.3f, radio + tamCheck * 0.3f,
                            x + tamCheck * 0.75f, radio - tamCheck * 0.3f, pincel);
                }
                o.drawText(opciones[i], cx, base, letra);
            }
        }
    }
}
