/*
 * Stand-in for ARCore, a device service that no registry here serves. The Session simulates a phone
 * in a room whose only surface is the floor, a plane at height 0 (y up). setCameraPose, the one
 * control the stand-in adds, says where the phone is and where it looks; it starts 1.4 m above
 * the origin, looking 45° down. While resumed the camera tracks, and each update is a Frame of the
 * current pose and display geometry.
 */
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.Collection;
import java.util.List;

public class Session {
    private final Plane suelo = new Plane();
    private volatile Pose camara = new Pose(new float[] { 0, 1.4f, 0 },
            new float[] { -0.38268343f, 0, 0, 0.9238795f });
    private volatile boolean enMarcha, geometriaCambiada = true;
    private int ancho = 1080, alto = 1920;

    public Session(Context context) throws UnavailableArcoreNotInstalledException,
            UnavailableApkTooOldException, UnavailableSdkTooOldException,
            UnavailableDeviceNotCompatibleException {
        if (!ArCoreApk.hay(context, "com.google.ar.core")) {
            throw new UnavailableArcoreNotInstalledException();
        }
    }

    /** Stand-in only: puts the simulated phone at pose (position, and rotation as a quaternion). */
    public void setCameraPose(Pose pose) { camara = pose; }

    public void configure(Config config) { }

    public boolean isDepthModeSupported(Config.DepthMode mode) {
        return mode == Config.DepthMode.DISABLED;
    }

    public void resume() throws CameraNotAvailableException { enMarcha = true; }

    public void pause() { enMarcha = false; }

    public void close() { enMarcha = false; }

    public void setCameraTextureName(int textureId) { }

    public synchronized void setDisplayGeometry(int rotation, int widthPx, int heightPx) {
        ancho = widthPx;
        alto = heightPx;
        geometriaCambiada = true;
    }

    public synchronized Frame update() throws CameraNotAvailableException {
        Frame f = new Frame(new Camera(camara, ancho, alto, enMarcha), suelo, geometriaCambiada);
        geometriaCambiada = false;
        return f;
    }

    public <T extends Trackable> Collection<T> getAllTrackables(Class<T> filterType) {
        return filterType.isInstance(suelo) ? List.of(filterType.cast(suelo)) : List.of();
    }
}
