/*
 * Stand-in for the system's native loader in NativeActivity.onCreate, under Robolectric. The real
 * onCreate casts the class loader to dalvik.system.BaseDexClassLoader to find the engine's library,
 * and Robolectric's class loader is not one. This shadow does the rest of that onCreate: the window
 * hand-over, the content view, and the library named by the android.app.lib_name meta-data, which
 * it looks for on java.library.path (where the engine stand-in is built). The library itself is
 * loaded by DorleTecActivity's static initializer; the stand-in engine has no native entry point.
 */
package com.dorletec.cad.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @RealObject private NativeActivity real;

    @Implementation
    protected void onCreate(Bundle guardado) throws Exception {
        real.getWindow().takeSurface(real);
        real.getWindow().takeInputQueue(real);
        real.getWindow().setFormat(PixelFormat.RGB_565);
        real.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Class<?> tipo = Class.forName("android.app.NativeActivity$NativeContentView");
        View contenido = (View) ReflectionHelpers.callConstructor(tipo,
                ClassParameter.from(android.content.Context.class, real));
        ReflectionHelpers.setField(contenido, "mActivity", real);
        ReflectionHelpers.setField(real, "mNativeContentView", contenido);
        real.setContentView(contenido);
        contenido.requestFocus();
        contenido.getViewTreeObserver().addOnGlobalLayoutListener(real);

        String biblioteca = "main";
        ActivityInfo ai = real.getPackageManager().getActivityInfo(
                real.getIntent().getComponent(), PackageManager.GET_META_DATA);
        if (ai.metaData != null && ai.metaData.getString(NativeActivity.META_DATA_LIB_NAME) != null) {
            biblioteca = ai.metaData.getString(NativeActivity.META_DATA_LIB_NAME);
        }
        if (buscar(biblioteca) == null) {
            throw new IllegalArgumentException("Unable to find native library " + biblioteca
                    + " on java.library.path");
        }
        reflector(ActivityDirecta.class, real).onCreate(guardado);
    }

    /** What the class loader's findLibrary does on a device: the library's file, or null. */
    private static File buscar(String nombre) {
        String archivo = System.mapLibraryName(nombre);
        for (String carpeta : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File f = new File(carpeta, archivo);
            if (!carpeta.isEmpty() && f.isFile()) return f;
        }
        return null;
    }

    @ForType(Activity.class)
    interface ActivityDirecta {
        @Direct
        void onCreate(Bundle guardado);
    }
}
