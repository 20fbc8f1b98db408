/*
 * Stand-in for ARCore, a device service that no registry here serves: the 2D coordinate systems
 * Frame.transformCoordinates2d converts between.
 */
package com.google.ar.core;

public enum Coordinates2d { OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED }
