/*
 * Stand-in for ARCore, a device service that no registry here serves. A Frame is what one
 * Session.update saw: the camera, and hit tests that cast the ray through a view pixel at the
 * floor (y = 0), which it meets only going down from above.
 */
package com.google.ar.core;

import java.util.List;

public class Frame {
    private final Camera camara;
    private final Plane suelo;
    private final boolean geometriaCambiada;

    Frame(Camera camara, Plane suelo, boolean geometriaCambiada) {
        this.camara = camara; this.suelo = suelo; this.geometriaCambiada = geometriaCambiada;
    }

    public Camera getCamera() { return camara; }

    public boolean hasDisplayGeometryChanged() { return geometriaCambiada; }

    /** Only OpenGL device coordinates to normalized texture ones (origin at the top left). */
    public void transformCoordinates2d(Coordinates2d inputCoordinates, float[] inputVertices2d,
                                       Coordinates2d outputCoordinates, float[] outputVertices2d) {
        for (int i = 0; i + 1 < inputVertices2d.length; i += 2) {
            outputVertices2d[i] = (inputVertices2d[i] + 1) / 2;
            outputVertices2d[i + 1] = (1 - inputVertices2d[i + 1]) / 2;
        }
    }

    public List<HitResult> hitTest(float xPx, float yPx) {
        if (camara.getTrackingState() != TrackingState.TRACKING) return List.of();
        float f = camara.alto / 2f / (float) Math.tan(Math.toRadians(Camera.CAMPO / 2));
        float[] d = camara.pose.rotateVector(new float[] {
                (xPx - camara.ancho / 2f) / f, (camara.alto / 2f - yPx) / f, -1 });
        float[] o = camara.pose.getTranslation();
        if (o[1] <= 0 || d[1] >= 0) return List.of();
        float s = -o[1] / d[1];
        float[] punto = { o[0] + s * d[0], 0, o[2] + s * d[2] };
        return List.of(new HitResult(new Pose(punto, new float[] { 0, 0, 0, 1 }), suelo));
    }
}
