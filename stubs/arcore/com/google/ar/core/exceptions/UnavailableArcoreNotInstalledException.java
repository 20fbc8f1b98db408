/*
 * Stand-in for ARCore, a device service that no registry here serves.
 * Thrown when ARCore is not installed.
 */
package com.google.ar.core.exceptions;

public class UnavailableArcoreNotInstalledException extends Exception {
}
