package app.galretec.util;

import android.content.Context;
import app.aps.ApsSession;
import app.limits.Limiter;
import app.phone.ipc.WakeLockHolder;
import app.player.ServiceHelper;
import app.retry.RetryingCall;
import java.util.HashMap;
import app.provider.Provider;
import app.collection.MediaRuntime;
import app.tracking.TrackerState;

public final class ServiceFactory implements Provider {
    public final int kind;
    public final Context context;

    public ServiceFactory(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    /**
     * Cases 1 to 3 build a new object on every call; the default case returns one shared
     * TrackerState.
     */
    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return ApsLocator.getAudioManager(this.context);
            case 1:
                Context context = this.context;
                return new ServiceHelper(context);
            case 2:
                Context context2 = this.context;
                Limiter limiter = new Limiter();
                WakeLockHolder wakeLock = new WakeLockHolder(context2, 9);
                return new RetryingCall(wakeLock, limiter);
            case 3:
                Context context3 = this.context;
                return new ApsSession(context3);
            default:
                Context context4 = this.context;
                MediaRuntime runtime = TrackerState.sharedRuntime;
                TrackerState trackerStateInstance;
                // Creation is guarded by the class lock, so concurrent first calls build only one
                // instance. The context from the first call wins, and later contexts are ignored.
                synchronized (TrackerState.class) {
                    if (TrackerState.instance == null) {
                        Long sentinel = -9223372036854775807L;
                        // The application context is kept instead of the caller's, so the shared
                        // instance does not hold a shorter-lived context. A null context stays
                        // null.
                        Context context5 = context4 == null ? null : context4.getApplicationContext();
                        HashMap map = new HashMap(8);
                        map.put(0, 1000000L);
                        map.put(2, sentinel);
                        map.put(3, sentinel);
                        map.put(4, sentinel);
                        map.put(5, sentinel);
                        map.put(10, sentinel);
                        map.put(9, sentinel);
                        map.put(7, sentinel);
                        TrackerState.instance = new TrackerState(context5, map);
                    }
                    trackerStateInstance = TrackerState.instance;
                }
                return trackerStateInstance;
        }
    }
}
