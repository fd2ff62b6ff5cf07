package com.bririlor.bririlor

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.ServiceCompat
import app.runtime.KeepAliveState
import app.runtime.KeepAliveTask
import app.runtime.ProbeTask
import app.runtime.RuntimeSupport

/**
 * The keep-alive foreground service: while it runs, the app's process stays in the foreground
 * with the keep-alive notification (channel bririlor_keep_alive) and holds a partial wake lock.
 * Started by ContextAction; KeepAliveState tells whether it is up.
 */
class BririlorKeepAliveService : Service() {
    /** Held from a successful start until onDestroy, where KeepAliveTask kind 0 releases it. */
    @JvmField
    var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 1 reports a foreground start to ProbeTask; 0 makes it record "start_foreground_failed".
        var result = 0
        RuntimeSupport.runGuarded("keepalive_start_foreground", {}) {
            // The channel is created (or renamed in the current locale) before the notification
            // that uses it is posted.
            KeepAliveTask(1, this).invoke()
            ServiceCompat.startForeground(
                this,
                notificationId,
                RuntimeSupport.buildKeepAliveNotification(this),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
            // A repeated start keeps the lock already held.
            if (wakeLock?.isHeld != true) {
                wakeLock = getSystemService(PowerManager::class.java)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bririlor:keep_alive")
                    .apply {
                        setReferenceCounted(false)
                        acquire()
                    }
            }
            result = 1
        }
        RuntimeSupport.runGuarded("keepalive_start_result", {}, ProbeTask(result, this))
        // A service that never entered the foreground stops at once, so the system does not fault
        // the app for a missing startForeground; one already up keeps running.
        if (result != 1 && !KeepAliveState.ready) {
            stopSelf(startId)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        RuntimeSupport.runGuarded("keepalive_stop", {}) { KeepAliveTask(0, this).invoke() }
        super.onDestroy()
    }

    companion object {
        /** The keep-alive notification's id, beside the phone-use ids 1263882241..1263882243. */
        const val notificationId: Int = 1263882240

        /**
         * Reposts the keep-alive notification with the current status and locale. Nothing is
         * posted while the service is not up, so no stray notification is left behind.
         */
        @JvmStatic
        fun refreshNotification(context: Context) {
            if (!KeepAliveState.ready) {
                return
            }
            context.getSystemService(NotificationManager::class.java)
                ?.notify(notificationId, RuntimeSupport.buildKeepAliveNotification(context))
        }
    }
}
