// Stand-in for the phone's EGL presentation-time extension (android.opengl.EGLExt), a native call that
// Robolectric leaves empty: it keeps the time set for each surface's next frame, which the EGL stand-in
// (ShadowHostEGL14) hands the encoder stand-in with the frame.
package standins;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class ShadowHostEGLExt {
    private static final Map<EGLSurface, Long> TIMES = new ConcurrentHashMap<>();

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nanoseconds) {
        TIMES.put(surface, nanoseconds);
        return true;
    }

    static long presentationTimeNs(EGLSurface surface) {
        Long time = TIMES.get(surface);
        return time == null ? 0L : time;
    }
}
