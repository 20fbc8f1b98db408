/*
 * Stand-in for ARCore, a device service that no registry here serves. The Session simulates a phone
 * in a room whose only surface is the floor, a plane at height 0 (y up). setCameraPose, a
 * control the stand-in adds, says where the phone is and where it looks; it starts 1.4 m above
 * the origin, looking 45° down. While resumed the camera tracks, and each update is a Frame of the
 * current pose and display geometry. Two more stand-in members: setCameraHeldElsewhere plays
 * another app holding the camera, and openSessions counts the sessions created and not closed.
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
import java.util.concurrent.atomic.AtomicInteger;

public class Session {
    private static volatile boolean camaraAjena;
    private static final AtomicInteger abiertas = new AtomicInteger();
    private final Plane suelo = new Plane();
    private volatile Pose camara = new Pose(new float[] { 0, 1.4f, 0 },
            new float[] { -0.38268343f, 0, 0, 0.9238795f });
    private volatile boolean enMarcha, geometriaCambiada = true, cerrada;
    private int ancho = 1080, alto = 1920;

    public Session(Context context) throws UnavailableArcoreNotInstalledException,
            UnavailableApkTooOldException, UnavailableSdkTooOldException,
            UnavailableDeviceNotCompatibleException {
        if (!ArCoreApk.hay(context, "com.google.ar.core")) {
            throw new UnavailableArcoreNotInstalledException();
        }
        abiertas.incrementAndGet();
    }

    /** Stand-in only: while held, another app has the camera and resume throws. */
    public static void setCameraHeldElsewhere(boolean held) { camaraAjena = held; }

    /** Stand-in only: sessions created and not yet closed, each holding the camera's resources. */
    public static int openSessions() { return abiertas.get(); }

    /** Stand-in only: puts the simulated phone at pose (position, and rotation as a quaternion). */
    public void setCameraPose(Pose pose) { camara = pose; }

    public void configure(Config config) { }

    public boolean isDepthModeSupported(Config.DepthMode mode) {
        return mode == Config.DepthMode.DISABLED;
    }

    public void resume() throws CameraNotAvailableException {
        if (camaraAjena) throw new CameraNotAvailableException();
        enMarcha = true;
    }

    public void pause() { enMarcha = false; }

    public synchronized void close() {
        enMarcha = false;
        if (!cerrada) abiertas.decrementAndGet();
        cerrada = true;
    }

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
