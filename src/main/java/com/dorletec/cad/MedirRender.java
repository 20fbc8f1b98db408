/*
 * Draws the ARCore camera image behind the overlay and keeps the measurements. Each frame, on the
 * GL thread, it updates the session, applies the requests that pedir queued from the UI thread,
 * finds the point under the crosshair at the centre of the view and reports a Foto: the state, the
 * value and its error, and the points, lines, areas and labels already projected to screen pixels.
 * A point is {x, y, z, distance to the camera when marked}, in metres; the distance feeds the
 * error estimate. Lengths are multiplied by factor and areas by its square.
 */
package com.dorletec.cad;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.google.ar.core.Camera;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Dibuja la cámara y lleva las medidas de {@link MedirActividad}. */
final class MedirRender implements GLSurfaceView.Renderer {

    /** Receives each frame's report, on the GL thread. */
    interface Oyente { void alLlegar(Foto foto); }

    /** Lo que hay que enseñar de un fotograma; las formas van en píxeles de pantalla. */
    static final class Foto {
        /** 0 sin seguimiento; 1 nada bajo la mira; 2 una superficie bajo la mira. */
        int estado, hechas, puntosActual, modo;
        TrackingFailureReason fallo = TrackingFailureReason.NONE;
        boolean hayPlanos, provisional;
        /** En metros; ultimaDistancia es la última distancia terminada, sin calibrar. */
        float distanciaMira, ultimaDistancia;
        String valor = "", error = "";
        /** Las medidas terminadas, una por línea; null mientras no hay ninguna. */
        String salida;
        /** {x, y}, {x1, y1, x2, y2, cierre} y polígonos x, y, x, y… */
        final List<float[]> puntos = new ArrayList<>(), lineas = new ArrayList<>(),
                areas = new ArrayList<>();
        /** {Float x, Float y, String texto}. */
        final List<Object[]> rotulos = new ArrayList<>();
        float[] vertical, anillo;
    }

    private static final class Medida {
        final int modo;
        final List<float[]> puntos;
        Medida(int modo, List<float[]> puntos) { this.modo = modo; this.puntos = puntos; }
    }

    private static final String[] NOMBRES = { "distancia", "recorrido", "área", "altura" };
    /** Plano cercano, en metros: lo que queda más cerca de la cámara no se dibuja. */
    private static final float CERCA = 0.05f;
    private static final float[] PANTALLA = { -1, -1, 1, -1, -1, 1, 1, 1 };

    volatile Session sesion;
    volatile int rotacion;
    volatile boolean geometriaCambiada;
    /** 0 distancia, 1 recorrido, 2 área, 3 altura. */
    volatile int modo;
    /** Calibración: 1 es sin calibrar. */
    volatile float factor = 1f;

    private final Oyente oyente;
    private final ConcurrentLinkedQueue<Integer> pedidos = new ConcurrentLinkedQueue<>();
    // Everything below belongs to the GL thread.
    private final List<Medida> hechas = new ArrayList<>();
    private final List<float[]> actual = new ArrayList<>();
    private final float[] pv = new float[16], proyeccion = new float[16], vista = new float[16];
    private final float[] uv = new float[8];
    private final FloatBuffer vertices = buffer(PANTALLA), texturas = buffer(uv);
    private int ancho = 1, alto = 1, textura, programa;
    /** La sesión que ya tiene la textura de la cámara. */
    private Session conTextura;

    MedirRender(Oyente oyente) { this.oyente = oyente; }

    /** Desde la pantalla: 1 marcar, 2 deshacer, 3 terminar, 4 borrar todo, 10 + m el modo m. */
    void pedir(int que) { pedidos.add(que); }

    @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0, 0, 0, 1);
        int[] t = new int[1];
        GLES20.glGenTextures(1, t, 0);
        textura = t[0];
        int ext = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        GLES20.glBindTexture(ext, textura);
        GLES20.glTexParameteri(ext, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(ext, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(ext, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(ext, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        programa = GLES20.glCreateProgram();
        GLES20.glAttachShader(programa, sombreador(GLES20.GL_VERTEX_SHADER,
                "attribute vec4 a_Pos; attribute vec2 a_Tex; varying vec2 v_Tex;"
                + " void main() { gl_Position = a_Pos; v_Tex = a_Tex; }"));
        GLES20.glAttachShader(programa, sombreador(GLES20.GL_FRAGMENT_SHADER,
                "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float; varying vec2 v_Tex; uniform samplerExternalOES u_Cam;"
                + " void main() { gl_FragColor = texture2D(u_Cam, v_Tex); }"));
        GLES20.glBindAttribLocation(programa, 0, "a_Pos");
        GLES20.glBindAttribLocation(programa, 1, "a_Tex");
        GLES20.glLinkProgram(programa);
        // A new GL context means a new texture, which the session must be given again.
        conTextura = null;
    }

    @Override public void onSurfaceChanged(GL10 gl, int w, int h) {
        GLES20.glViewport(0, 0, w, h);
        ancho = w;
        alto = h;
        geometriaCambiada = true;
    }

    @Override public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        Session s = sesion;
        if (s == null) return;
        Frame fr;
        try {
            if (s != conTextura) { s.setCameraTextureName(textura); conTextura = s; }
            if (geometriaCambiada) {
                geometriaCambiada = false;
                s.setDisplayGeometry(rotacion, ancho, alto);
            }
            fr = s.update();
        } catch (Throwable e) { // cámara perdida, o la sesión se pausó entretanto
            Log.w("DorleTecMedir", "update: " + e);
            return;
        }
        fondo(fr);
        Camera cam = fr.getCamera();
        // Requests up to the first mark: a mark needs this frame's crosshair, the rest wait.
        Integer p;
        while ((p = pedidos.poll()) != null && p != 1) aplicar(p);
        int m = modo;
        Pose golpe = null;
        float[] mira = null;
        if (cam.getTrackingState() == TrackingState.TRACKING) {
            cam.getProjectionMatrix(proyeccion, 0, CERCA, 100f);
            cam.getViewMatrix(vista, 0);
            Matrix.multiplyMM(pv, 0, proyeccion, 0, vista, 0);
            Pose ojo = cam.getDisplayOrientedPose();
            float[] o = ojo.getTranslation();
            // Con el pie de una altura puesto, la mira señala su vertical y no una superficie.
            if (m == 3 && actual.size() == 1) mira = enLaVertical(o, ojo.getZAxis(), actual.get(0));
            else for (HitResult h : fr.hitTest(ancho / 2f, alto / 2f)) {
                Trackable t = h.getTrackable();
                if (t instanceof Plane && !((Plane) t).isPoseInPolygon(h.getHitPose())) continue;
                golpe = h.getHitPose();
                mira = golpe.getTranslation();
                break;
            }
            if (mira != null) mira = new float[] { mira[0], mira[1], mira[2], dist(o, mira) };
        }
        if (p != null && mira != null) marcar(m, mira);
        oyente.alLlegar(foto(s, cam, m, mira, golpe));
    }

    private void aplicar(int p) {
        if (p == 2) { // deshacer: el último punto, o sin puntos la última medida
            if (!actual.isEmpty()) actual.remove(actual.size() - 1);
            else if (!hechas.isEmpty()) hechas.remove(hechas.size() - 1);
        } else if (p == 3) {
            if (actual.size() >= minimo(modo)) terminar(modo);
        } else if (p == 4) {
            actual.clear();
            hechas.clear();
        } else if (p >= 10) {
            actual.clear();
            modo = p - 10;
        }
    }

    private void marcar(int m, float[] punto) {
        actual.add(punto);
        // Distance and height end by themselves at their second point; path and area wait for ✓.
        if (m != 1 && m != 2 && actual.size() == 2) terminar(m);
    }

    private void terminar(int m) {
        hechas.add(new Medida(m, new ArrayList<>(actual)));
        actual.clear();
    }

    private static int minimo(int m) { return m == 2 ? 3 : 2; }

    private Foto foto(Session s, Camera cam, int m, float[] mira, Pose golpe) {
        Foto f = new Foto();
        boolean sigue = cam.getTrackingState() == TrackingState.TRACKING;
        f.estado = !sigue ? 0 : mira == null ? 1 : 2;
        if (!sigue) f.fallo = cam.getTrackingFailureReason();
        for (Plane pl : s.getAllTrackables(Plane.class)) {
            f.hayPlanos |= pl.getTrackingState() == TrackingState.TRACKING;
        }
        f.distanciaMira = mira == null ? 0 : mira[3];
        f.modo = m;
        f.hechas = hechas.size();
        f.puntosActual = actual.size();
        // La medida en curso, con el punto de la mira si lo hay.
        List<float[]> enCurso = new ArrayList<>(actual);
        if (mira != null && !actual.isEmpty()) enCurso.add(mira);
        if (enCurso.size() >= minimo(m)) {
            f.valor = texto(m, medir(m, enCurso));
            f.error = error(m, enCurso);
            f.provisional = enCurso.size() > actual.size();
        } else if (!hechas.isEmpty()) {
            Medida u = hechas.get(hechas.size() - 1);
            f.valor = texto(u.modo, medir(u.modo, u.puntos));
            f.error = error(u.modo, u.puntos);
        }
        StringBuilder salida = new StringBuilder();
        for (Medida d : hechas) {
            double v = medir(d.modo, d.puntos);
            if (d.modo == 0) f.ultimaDistancia = (float) v;
            if (salida.length() > 0) salida.append('\n');
            salida.append(NOMBRES[d.modo]).append(' ').append(texto(d.modo, v)).append(' ')
                    .append(error(d.modo, d.puntos));
            if (sigue) dibujar(f, d.modo, d.puntos, d.puntos.size(), false);
        }
        if (!hechas.isEmpty()) f.salida = salida.toString();
        if (!sigue) return f;
        if (!enCurso.isEmpty()) dibujar(f, m, enCurso, actual.size(), true);
        if (m == 3 && actual.size() == 1) {
            float[] pie = actual.get(0);
            f.vertical = tramo(pie, new float[] { pie[0], pie[1] + 10, pie[2] });
        }
        if (golpe != null) { // un aro de 5 cm tumbado en la superficie: la y del golpe es su normal
            List<float[]> aro = new ArrayList<>();
            for (int i = 0; i < 24; i++) {
                double a = i * Math.PI / 12;
                aro.add(golpe.transformPoint(new float[] {
                        0.05f * (float) Math.cos(a), 0, 0.05f * (float) Math.sin(a) }));
            }
            f.anillo = poligono(aro);
        }
        return f;
    }

    /** Pone en la foto los puntos marcados, los tramos con su largo y el relleno de un área. */
    private void dibujar(Foto f, int m, List<float[]> p, int marcados, boolean enCurso) {
        int n = p.size();
        for (int i = 0; i < marcados; i++) {
            float[] x = enPantalla(p.get(i));
            if (x != null) f.puntos.add(x);
        }
        boolean area = m == 2 && n >= 3;
        for (int i = 1; i < (area ? n + 1 : n); i++) {
            float[] a = p.get(i - 1), b = p.get(i % n), l = tramo(a, b);
            // The closing edge of an area in progress is only a hint: dashed, without its length.
            boolean cierre = enCurso && i == n;
            if (l != null) f.lineas.add(new float[] { l[0], l[1], l[2], l[3], cierre ? 1 : 0 });
            if (!cierre) rotulo(f, medio(a, b, 0.5f), texto(0, dist(a, b)));
        }
        if (!area) return;
        float[] c = poligono(p);
        if (c != null) f.areas.add(c);
        float[] centro = new float[3];
        for (float[] x : p) for (int k = 0; k < 3; k++) centro[k] += x[k] / n;
        rotulo(f, centro, texto(2, medir(2, p)));
    }

    private void rotulo(Foto f, float[] p, String texto) {
        float[] x = enPantalla(p);
        if (x != null) f.rotulos.add(new Object[] { x[0], x[1], texto });
    }

    /** Largo de la línea quebrada o, en el modo 2, área del polígono; sin calibrar. */
    private static double medir(int m, List<float[]> p) {
        double largo = 0, x = 0, y = 0, z = 0;
        float[] o = p.get(0);
        for (int i = 1; i < p.size(); i++) {
            float[] a = p.get(i - 1), b = p.get(i);
            largo += dist(a, b);
            // Area: half the length of the summed cross products of the fan from the first point.
            double ax = a[0] - o[0], ay = a[1] - o[1], az = a[2] - o[2];
            double bx = b[0] - o[0], by = b[1] - o[1], bz = b[2] - o[2];
            x += ay * bz - az * by;
            y += az * bx - ax * bz;
            z += ax * by - ay * bx;
        }
        return m == 2 ? Math.sqrt(x * x + y * y + z * z) / 2 : largo;
    }

    private String texto(int m, double v) {
        float k = factor;
        return m == 2 ? String.format(Locale.US, "%.2f m²", v * k * k)
                : String.format(Locale.US, "%.2f m", v * k);
    }

    /**
     * Each point is off by 1 + d²/2 cm, d being its distance from the camera when marked: one to
     * three centimetres within 2 m, 13.5 at 5 m. The worst point counts; an area takes it along its
     * perimeter.
     */
    private static String error(int m, List<float[]> p) {
        float d = 0, perimetro = 0;
        for (int i = 0; i < p.size(); i++) {
            d = Math.max(d, p.get(i)[3]);
            perimetro += dist(p.get(i), p.get((i + 1) % p.size()));
        }
        double cm = 1 + d * d / 2;
        return m == 2 ? String.format(Locale.US, "± %.2f m²", perimetro * cm / 100)
                : String.format(Locale.US, "± %.0f cm", cm);
    }

    /**
     * El punto de la vertical del pie más cercano al rayo de la mira, que sale de o hacia −z; null
     * si queda detrás o si se mira en vertical.
     */
    private static float[] enLaVertical(float[] o, float[] z, float[] pie) {
        // Closest points of the ray o + s·d (d = −z, unit) and the line pie + t·(0, 1, 0).
        float wx = pie[0] - o[0], wy = pie[1] - o[1], wz = pie[2] - o[2];
        float b = -z[1], e = -(z[0] * wx + z[1] * wy + z[2] * wz), den = 1 - b * b;
        if (den < 1e-4f) return null;
        float s = (e - b * wy) / den, t = (b * e - wy) / den;
        return s > 0 ? new float[] { pie[0], pie[1] + t, pie[2] } : null;
    }

    // ---------- de metros a píxeles ----------

    /** Coordenadas de recorte de un punto; la w es su profundidad delante de la cámara. */
    private float[] recorte(float[] p) {
        float[] c = new float[4];
        Matrix.multiplyMV(c, 0, pv, 0, new float[] { p[0], p[1], p[2], 1 }, 0);
        return c;
    }

    private float[] pixeles(float[] c) {
        return new float[] { (c[0] / c[3] + 1) / 2 * ancho, (1 - c[1] / c[3]) / 2 * alto };
    }

    /** El punto en píxeles, o null si queda detrás de la cámara. */
    private float[] enPantalla(float[] p) {
        float[] c = recorte(p);
        return c[3] < CERCA ? null : pixeles(c);
    }

    /** El tramo en píxeles, cortado donde pasa detrás de la cámara; null si queda detrás entero. */
    private float[] tramo(float[] a, float[] b) {
        float[] ca = recorte(a), cb = recorte(b);
        if (ca[3] < CERCA && cb[3] < CERCA) return null;
        if (ca[3] < CERCA) ca = medio(ca, cb, (CERCA - ca[3]) / (cb[3] - ca[3]));
        else if (cb[3] < CERCA) cb = medio(cb, ca, (CERCA - cb[3]) / (ca[3] - cb[3]));
        float[] pa = pixeles(ca), pb = pixeles(cb);
        return new float[] { pa[0], pa[1], pb[0], pb[1] };
    }

    /** x, y, x, y… del polígono, o null si algún vértice queda detrás de la cámara. */
    private float[] poligono(List<float[]> p) {
        float[] r = new float[2 * p.size()];
        for (int i = 0; i < p.size(); i++) {
            float[] x = enPantalla(p.get(i));
            if (x == null) return null;
            r[2 * i] = x[0];
            r[2 * i + 1] = x[1];
        }
        return r;
    }

    /** El punto a una fracción k del camino de a a b, en tantas coordenadas como tenga a. */
    private static float[] medio(float[] a, float[] b, float k) {
        float[] r = new float[a.length];
        for (int i = 0; i < r.length; i++) r[i] = a[i] + k * (b[i] - a[i]);
        return r;
    }

    private static float dist(float[] a, float[] b) {
        return (float) Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1])
                + (a[2] - b[2]) * (a[2] - b[2]));
    }

    // ---------- la imagen de la cámara ----------

    private void fondo(Frame fr) {
        if (fr.hasDisplayGeometryChanged()) {
            fr.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, PANTALLA,
                    Coordinates2d.TEXTURE_NORMALIZED, uv);
            texturas.put(uv).position(0);
        }
        GLES20.glUseProgram(programa);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textura);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, texturas);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int sombreador(int tipo, String codigo) {
        int s = GLES20.glCreateShader(tipo);
        GLES20.glShaderSource(s, codigo);
        GLES20.glCompileShader(s);
        return s;
    }

    private static FloatBuffer buffer(float[] v) {
        FloatBuffer b = ByteBuffer.allocateDirect(4 * v.length).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        b.put(v).position(0);
        return b;
    }
}
