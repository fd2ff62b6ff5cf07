// Stand-in for the phone's EGL (android.opengl.EGL14) where the GL renderer meets a codec's input surface:
// Robolectric's ShadowEGL14 answers the setup calls, and this shadow adds what the encoder stand-in needs:
// each window surface gets its own handle bound to the native window it was made for, and a swap on a
// codec input surface hands that encoder (ShadowHostMediaCodec) the frame drawn since the last swap (the
// pixels uploaded on this thread, ShadowHostGLES20) at the presentation time set for it (ShadowHostEGLExt).
package standins;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(EGL14.class)
public class ShadowHostEGL14 extends ShadowEGL14 {
    private static final AtomicLong HANDLES = new AtomicLong(0x1000);
    /** The native window behind each window surface. */
    private static final Map<EGLSurface, Object> WINDOWS = new ConcurrentHashMap<>();

    /** The "no object" handles, which the platform's native class init sets and Robolectric leaves null. */
    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_CONTEXT", handle(EGLContext.class, 0L));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_DISPLAY", handle(EGLDisplay.class, 0L));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_SURFACE", handle(EGLSurface.class, 0L));
    }

    private static <T> T handle(Class<T> type, long value) {
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, value));
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
        EGLSurface surface = handle(EGLSurface.class, HANDLES.incrementAndGet());
        WINDOWS.put(surface, window);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        byte[] pixels = ShadowHostGLES20.takeUploads();
        Object window = WINDOWS.get(surface);
        ShadowHostMediaCodec encoder = window == null ? null : ShadowHostMediaCodec.encoderOf(window);
        if (encoder != null) encoder.onFrame(pixels, ShadowHostEGLExt.presentationTimeNs(surface) / 1000L);
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        WINDOWS.remove(surface);
        return true;
    }

    // The rest as Robolectric's ShadowEGL14 answers it.
    @Implementation
    protected static EGLDisplay eglGetDisplay(int id) {
        return ShadowEGL14.eglGetDisplay(id);
    }

    @Implementation
    protected static boolean eglInitialize(EGLDisplay display, int[] major, int majorOffset, int[] minor, int minorOffset) {
        return ShadowEGL14.eglInitialize(display, major, majorOffset, minor, minorOffset);
    }

    @Implementation
    protected static boolean eglChooseConfig(EGLDisplay display, int[] attributes, int attributesOffset, EGLConfig[] configs,
                                             int configsOffset, int size, int[] count, int countOffset) {
        return ShadowEGL14.eglChooseConfig(display, attributes, attributesOffset, configs, configsOffset, size, count, countOffset);
    }

    @Implementation
    protected static EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes, int offset) {
        return ShadowEGL14.eglCreateContext(display, config, share, attributes, offset);
    }

    @Implementation
    protected static boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value, int offset) {
        return ShadowEGL14.eglQueryContext(display, context, attribute, value, offset);
    }

    @Implementation
    protected static EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes, int offset) {
        return ShadowEGL14.eglCreatePbufferSurface(display, config, attributes, offset);
    }

    @Implementation
    protected static EGLContext eglGetCurrentContext() {
        return ShadowEGL14.eglGetCurrentContext();
    }

    @Implementation
    protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return ShadowEGL14.eglMakeCurrent(display, draw, read, context);
    }

    @Implementation
    protected static int eglGetError() {
        return ShadowEGL14.eglGetError();
    }
}
