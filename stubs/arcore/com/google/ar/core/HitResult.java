/*
 * Stand-in for ARCore, a device service that no registry here serves: where a screen ray met a
 * trackable.
 */
package com.google.ar.core;

public class HitResult {
    private final Pose pose;
    private final Trackable trackable;

    HitResult(Pose pose, Trackable trackable) { this.pose = pose; this.trackable = trackable; }

    public Pose getHitPose() { return pose; }
    public Trackable getTrackable() { return trackable; }
}
