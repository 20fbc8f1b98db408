/*
 * Stand-in for ARCore, a device service that no registry here serves. The simulated room has one
 * Plane: the floor, at height 0, always tracked and without edges.
 */
package com.google.ar.core;

public class Plane implements Trackable {
    Plane() { }

    @Override public TrackingState getTrackingState() { return TrackingState.TRACKING; }

    public boolean isPoseInPolygon(Pose pose) { return true; }
}
