/*
 * Stand-in for ARCore, a device service that no registry here serves: whether the camera or a
 * trackable is being tracked.
 */
package com.google.ar.core;

public enum TrackingState { TRACKING, PAUSED, STOPPED }
