/*
 * Stand-in for ARCore, a device service that no registry here serves. The simulated phone's camera
 * is a plain pinhole with a vertical field of view of CAMPO degrees, centred on the view, already
 * turned to the display: its pose is the one the session was given.
 */
package com.google.ar.core;

import android.opengl.Matrix;

public class Camera {
    static final float CAMPO = 60;
    final Pose pose;
    final int ancho, alto;
    private final boolean sigue;

    Camera(Pose pose, int ancho, int alto, boolean sigue) {
        this.pose = pose; this.ancho = ancho; this.alto = alto; this.sigue = sigue;
    }

    public TrackingState getTrackingState() {
        return sigue ? TrackingState.TRACKING : TrackingState.PAUSED;
    }

    public TrackingFailureReason getTrackingFailureReason() { return TrackingFailureReason.NONE; }

    public Pose getDisplayOrientedPose() { return pose; }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        Matrix.perspectiveM(dest, offset, CAMPO, ancho / (float) alto, near, far);
    }

    public void getViewMatrix(float[] dest, int offset) { pose.inverse().toMatrix(dest, offset); }
}
