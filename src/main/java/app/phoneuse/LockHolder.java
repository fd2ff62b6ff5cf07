/*
 * Holds a private lock object and gives a DRM manager that never supports DRM for any item whose
 * local configuration is present.
 */
package app.phoneuse;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import app.device.AppUtils;
import java.util.HashMap;

public final class LockHolder {
    public final Object lock;

    public LockHolder(int i) {
        // Both constructor kinds produce a new, unshared lock.
        switch (i) {
            case 1:
                this.lock = new Object();
                return;
            default:
                this.lock = new Object();
                return;
        }
    }

    public static Object createMediaHandle(AppUtils appUtils) {
        appUtils.getClass();
        new HashMap();
        throw null;
    }

    public DrmSessionManager provideDrm(MediaItem mediaItem) {
        // getClass throws NullPointerException when the item has no local configuration, so such
        // items are rejected before the result is returned.
        mediaItem.localConfiguration.getClass();
        mediaItem.localConfiguration.getClass();
        return DrmSessionManager.DRM_UNSUPPORTED;
    }
}
