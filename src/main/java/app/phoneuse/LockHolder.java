package app.phoneuse;

import app.device.AppUtils;
import app.media.MediaItem;
import app.phone.ipc.WakeLockHolder;
import java.util.HashMap;
import media.events.DrmProvider;
import media.events.MediaHandle;

public final class LockHolder {
    public final Object lock;

    /**
     * Both branches create a fresh lock object, so i does not change behavior.
     */
    public LockHolder(int i) {
        switch (i) {
            case 1:
                this.lock = new Object();
                return;
            default:
                this.lock = new Object();
                return;
        }
    }

    public static MediaHandle createMediaHandle(AppUtils appUtils) {
        new WakeLockHolder(10);
        appUtils.getClass();
        new HashMap();
        throw null;
    }

    /**
     * Always returns NO_DRM; the two getClass calls throw only if configuration is null.
     */
    public DrmProvider provideDrm(MediaItem mediaItem) {
        mediaItem.configuration.getClass();
        mediaItem.configuration.getClass();
        return DrmProvider.NO_DRM;
    }
}
