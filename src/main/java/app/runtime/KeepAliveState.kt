/*
 * Process-wide keep-alive state: the latest skip reason, held in a volatile field and mirrored to
 * shared preferences, plus the listeners told after each recorded reason.
 */
package app.runtime

import android.content.Context
import app.diagnostics.DiagnosticsRecorder
import app.phoneuse.PhoneUseStateHolder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keep-Alive 前台服务的全局状态: 最近一次未完成启动的原因及其监听者.
 */
object KeepAliveState {
    /** 保护状态修改的锁 */
    @JvmField val lock = Any()

    @JvmField @Volatile
    var ready: Boolean = false

    @Volatile
    var lastSkipReason: String? = null

    /**
     * Copy-on-write, so notifyListeners iterates a snapshot and listeners may be added or removed
     * during a notification.
     */
    val listeners = CopyOnWriteArrayList<PhoneUseStateHolder>()

    /**
     * A fatal listener error is recorded and rethrown, skipping the remaining listeners; other
     * errors are recorded and the loop continues.
     */
    @JvmStatic fun notifyListeners() {
        for (registered in listeners) {
            val state = registered.state
            try {
                state.onKeepAliveStateChanged(false)
            } catch (e: Throwable) {
                if (RuntimeSupport.isFatalError(e)) {
                    DiagnosticsRecorder.recordCrash(e, "phone_use#setup", null)
                    throw e
                }
                DiagnosticsRecorder.recordCaught("phone_use#setup", e)
            }
        }
    }

    /**
     * The in-memory value wins; preferences are read only when nothing has been recorded in this
     * process.
     */
    fun getLastSkipReason(context: Context): String? = lastSkipReason
        ?: context.applicationContext
            .getSharedPreferences("bririlor_keepalive", Context.MODE_PRIVATE)
            .getString("keepalive_last_skip_reason", null)

    fun recordSkipReason(
        context: Context,
        reason: String,
    ) {
        synchronized(lock) {
            lastSkipReason = reason
        }
        // apply writes asynchronously; finally ensures listeners are notified even if the
        // preference write throws.
        try {
            context.applicationContext
                .getSharedPreferences("bririlor_keepalive", Context.MODE_PRIVATE)
                .edit()
                .putString("keepalive_last_skip_reason", reason)
                .apply()
        } finally {
            notifyListeners()
        }
    }
}
