/*
 * Stand-in for ARCore, a device service that no registry here serves. Config carries the session
 * settings the app chooses; the simulated session ignores them.
 */
package com.google.ar.core;

public class Config {
    public enum FocusMode { FIXED, AUTO }
    public enum PlaneFindingMode { DISABLED, HORIZONTAL, VERTICAL, HORIZONTAL_AND_VERTICAL }
    public enum UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }
    public enum InstantPlacementMode { DISABLED, LOCAL_Y_UP }
    public enum DepthMode { DISABLED, AUTOMATIC }

    public Config(Session session) { }

    public Config setFocusMode(FocusMode m) { return this; }
    public Config setPlaneFindingMode(PlaneFindingMode m) { return this; }
    public Config setUpdateMode(UpdateMode m) { return this; }
    public Config setInstantPlacementMode(InstantPlacementMode m) { return this; }
    public Config setDepthMode(DepthMode m) { return this; }
}
