/*
 * Stand-in for ARCore, a device service that no registry here serves: something the session tracks
 * and a hit test can land on.
 */
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}
