package d0;

import android.os.Looper;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.ErrorStateDrmSession;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

public final class g_2 implements i_2 {
    @Override
    public final void a(Looper playbackLooper, PlayerId playerId) {
    }

    @Override
    public final DrmSession b(e_2 eventDispatcher, Format format) {
        // format must be non-null. format.drmInitData alone decides both b and d: null gives null
        // here and 0 there.
        if (format.drmInitData == null) {
            return null;
        }
        // A new session is built on every call; instances are not shared between formats.
        DrmSession.DrmSessionException errorStateDrmSession = new DrmSession.DrmSessionException(new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME), 6001);
        return new ErrorStateDrmSession(errorStateDrmSession);
    }

    @Override
    public final int d(Format format) {
        if (format.drmInitData != null) {
            return 1;
        }
        return 0;
    }
}
