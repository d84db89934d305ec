package com.gallanor.xprint.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stands in for the phone's EGL as a GLSurfaceView's GL thread uses it (its EglHelper), whose
 * native library a desktop JVM lacks (EGLContext.getEGL() fails to load): the display, config and
 * context are there, each window surface is made and made current, and each frame is swapped, so
 * that a GLSurfaceView whose window gave it a surface runs its renderer. Nothing is drawn: the
 * context's GL does nothing, as do the GLES calls here. Registered for every test in
 * robolectric.properties.
 */
@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEgl {
    @RealObject
    private Object real;

    @Implementation
    protected void start() {
        ReflectionHelpers.setField(real, "mEglConfig", new EGLConfig() { });
    }

    @Implementation
    protected boolean createSurface() {
        return true;
    }

    /** A GL10 whose calls do nothing (GL is the test's copy of that interface, GL10 the JVM's). */
    @Implementation
    protected GL createGL() {
        return (GL) Proxy.newProxyInstance(ShadowEgl.class.getClassLoader(), new Class<?>[]{GL.class, GL10.class},
                (proxy, method, args) -> null);
    }

    @Implementation
    protected int swap() {
        return EGL10.EGL_SUCCESS;
    }

    @Implementation
    protected void destroySurface() {
    }

    @Implementation
    protected void finish() {
    }
}
