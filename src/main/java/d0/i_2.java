package d0;

import android.os.Looper;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.drm.DrmSession;

public interface i_2 {
    /**
     * A single shared g_2, created once when i_2 is initialized.
     */
    g_2 a = new g_2();

    /**
     * c() and release() default to no-ops, so implementers must supply only b, d and a.
     */
    default void c() {
    }

    DrmSession b(e_2 eventDispatcher, Format format);

    int d(Format format);

    void a(Looper playbackLooper, PlayerId playerId);

    default void release() {
    }
}
