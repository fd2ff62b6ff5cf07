/*
 * Function bound to the keep-alive service that returns Unit. Kind 0 tears down readiness and the
 * wake lock. Any other kind registers the service's notification channel.
 */
package app.runtime;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;

import com.bririlor.bririlor.BririlorKeepAliveService;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class KeepAliveTask implements Function0 {

    public final int kind;
    public final BririlorKeepAliveService service;

    public KeepAliveTask(int kind, BririlorKeepAliveService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                BririlorKeepAliveService keepAliveService = this.service;
                int notificationId = BririlorKeepAliveService.notificationId;
                // The ready flag is cleared under KeepAliveState.lock, and listeners are notified
                // only after that lock is released.
                synchronized (KeepAliveState.lock) {
                    KeepAliveState.ready = false;
                }
                KeepAliveState.notifyListeners();
                PowerManager.WakeLock wakeLock = keepAliveService.wakeLock;
                // Calls release only on a lock that is still held, then drops the reference either
                // way.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                keepAliveService.wakeLock = null;
                break;
            default:
                Context context = this.service;
                int channelNotificationId = BririlorKeepAliveService.notificationId;
                // Creates channel bririlor_keep_alive at importance 2, which is
                // NotificationManager.IMPORTANCE_LOW. Its name comes from a string resource read
                // through a locale-wrapped context.
                context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("bririlor_keep_alive", LocaleContextWrapper.wrapContext(context).getString(2131558469), 2));
                break;
        }
        return Unit.INSTANCE;
    }
}
