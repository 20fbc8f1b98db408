/*
 * Stand-in for ARCore, a device service that no registry here serves.
 * Thrown when the user did not install ARCore when asked.
 */
package com.google.ar.core.exceptions;

public class UnavailableUserDeclinedInstallationException extends Exception {
}
