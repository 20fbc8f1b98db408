/*
 * Stand-in, under Robolectric, for two things the system does behind AudioManager that
 * Robolectric's ShadowAudioManager leaves out: the audio service refuses (SecurityException) a
 * ringer-mode change into or out of silent when the app has no Do Not Disturb access, and
 * FLAG_SHOW_UI makes the system show the volume panel of that stream, kept here for the test to
 * read. The rest is Robolectric's ShadowAudioManager.
 */
package com.dorletec.cad.stubs;

import android.app.NotificationManager;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowAudioManagerSystem extends ShadowAudioManager {

    /** The stream whose volume panel was last shown, or -1. */
    private static int panel = -1;

    @Implementation
    protected void setRingerMode(int modo) {
        boolean tocaNoMolestar = (getRingerMode() == AudioManager.RINGER_MODE_SILENT)
                != (modo == AudioManager.RINGER_MODE_SILENT);
        if (tocaNoMolestar && !RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class).isNotificationPolicyAccessGranted()) {
            throw new SecurityException("Not allowed to change Do Not Disturb state");
        }
        super.setRingerMode(modo);
    }

    @Implementation
    protected void adjustStreamVolume(int flujo, int direccion, int banderas) {
        if ((banderas & AudioManager.FLAG_SHOW_UI) != 0) panel = flujo;
        super.adjustStreamVolume(flujo, direccion, banderas);
    }

    public static int panelMostrado() {
        return panel;
    }

    @Resetter
    public static void reset() {
        panel = -1;
        ShadowAudioManager.reset();
    }
}
