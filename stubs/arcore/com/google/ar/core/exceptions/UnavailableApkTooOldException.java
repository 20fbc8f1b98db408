/*
 * Stand-in for ARCore, a device service that no registry here serves.
 * Thrown when the installed ARCore is older than the SDK needs.
 */
package com.google.ar.core.exceptions;

public class UnavailableApkTooOldException extends Exception {
}
