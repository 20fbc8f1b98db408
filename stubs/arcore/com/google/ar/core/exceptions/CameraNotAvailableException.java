/*
 * Stand-in for ARCore, a device service that no registry here serves.
 * Thrown when the camera is in use by another app.
 */
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
}
