/*
 * Stand-in for ARCore, a device service that no registry here serves. ArCoreApk answers from the
 * host's package manager: ARCore is installed when package com.google.ar.core is, installable when
 * only the Play Store (com.android.vending) is, and unsupported otherwise. An install request opens
 * the store's page for ARCore.
 */
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

public class ArCoreApk {
    private static final ArCoreApk INSTANCIA = new ArCoreApk();

    public enum Availability {
        UNKNOWN_ERROR, UNKNOWN_CHECKING, UNSUPPORTED_DEVICE_NOT_CAPABLE, SUPPORTED_NOT_INSTALLED,
        SUPPORTED_INSTALLED;

        public boolean isTransient() { return this == UNKNOWN_CHECKING; }
        public boolean isUnsupported() { return this == UNSUPPORTED_DEVICE_NOT_CAPABLE; }
    }

    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    public static ArCoreApk getInstance() { return INSTANCIA; }

    public Availability checkAvailability(Context c) {
        if (hay(c, "com.google.ar.core")) return Availability.SUPPORTED_INSTALLED;
        return hay(c, "com.android.vending") ? Availability.SUPPORTED_NOT_INSTALLED
                : Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws UnavailableDeviceNotCompatibleException,
            UnavailableUserDeclinedInstallationException {
        if (hay(activity, "com.google.ar.core")) return InstallStatus.INSTALLED;
        if (!hay(activity, "com.android.vending")) {
            throw new UnavailableDeviceNotCompatibleException();
        }
        // Asked again without the user asking: the last request ended without installing.
        if (!userRequestedInstall) throw new UnavailableUserDeclinedInstallationException();
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.ar.core")));
        return InstallStatus.INSTALL_REQUESTED;
    }

    static boolean hay(Context c, String paquete) {
        try { c.getPackageManager().getPackageInfo(paquete, 0); return true; }
        catch (PackageManager.NameNotFoundException no) { return false; }
    }
}
