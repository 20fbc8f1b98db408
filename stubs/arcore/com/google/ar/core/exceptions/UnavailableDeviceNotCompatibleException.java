/*
 * Stand-in for ARCore, a device service that no registry here serves.
 * Thrown when the device cannot run ARCore.
 */
package com.google.ar.core.exceptions;

public class UnavailableDeviceNotCompatibleException extends Exception {
}
