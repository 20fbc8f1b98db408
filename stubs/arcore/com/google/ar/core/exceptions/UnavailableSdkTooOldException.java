/*
 * Stand-in for ARCore, a device service that no registry here serves.
 * Thrown when the app's ARCore SDK is older than the installed ARCore.
 */
package com.google.ar.core.exceptions;

public class UnavailableSdkTooOldException extends Exception {
}
