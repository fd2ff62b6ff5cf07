package app.util

import android.util.Log

/** Logging helpers shared by the phone-use IPC callbacks. */
object LogUtils {
    /** Logs a caught failure as a warning under [tag]: [prefix] followed by the error's class name. */
    @JvmStatic
    fun logFailure(error: Throwable, prefix: String, tag: String) {
        Log.w(tag, prefix + error.javaClass.simpleName)
    }
}
