/*
 * Wraps binding and unbinding of Android services. unbind ignores the exceptions that
 * unbindService may raise, so the caller needs no try block. bind refuses explicit targets whose
 * package carries the stopped flag, and otherwise chooses the executor-taking bindService overload
 * on API 29 and above.
 */
package app.service;

import com.google.android.gms.common.wrappers.Wrappers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

public final class ConnectionTracker {

    public static final Object lock = new Object();
    public static volatile ConnectionTracker instance = null;

    public ConnectionTracker() {
    }

    /**
     * Android throws IllegalArgumentException for a connection that is not registered, so
     * unbinding twice or unbinding a failed bind returns quietly here.
     */
    public final void unbind(Context context, ServiceConnection conn) {
        try {
            context.unbindService(conn);
        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        } catch (NoSuchElementException e2) {
        }
    }

    /*
        Binds to the intent's service, refusing targets whose package is stopped.
        @Return whether the binding was requested
     */
    public final boolean bind(Context context, String str, Intent intent,
                        ServiceConnection conn, Executor executor) {
        ComponentName componentName = intent.getComponent();
        // Only intents with an explicit component are checked, and implicit intents go straight to
        // binding.
        if (componentName != null) {
            String packageName = componentName.getPackageName();
            "com.google.android.gms".equals(packageName);
            // A package that cannot be found is not treated as stopped, and binding is still
            // attempted.
            try {
                // 2097152 is ApplicationInfo.FLAG_STOPPED
                if ((Wrappers.packageManager(context).getApplicationInfo(packageName, 0).flags & 2097152) != 0) {
                    Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        Executor executor2 = executor != null ? executor : null;
        // Before API 29, or when no executor is given, the three-argument overload is used, whose
        // callbacks arrive on the main thread. Otherwise callbacks run on the supplied executor.
        // Both calls pass the same flags.
        return (Build.VERSION.SDK_INT < 29 || executor2 == null) ? context.bindService(intent, conn, 4225) : context.bindService(intent, 4225, executor2, conn);
    }
}
