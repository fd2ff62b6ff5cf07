// Stand-in for a piece of the closed AMap location SDK (its log), which no registry here serves.
package app.log

import android.util.Log

/** The location engine's log: each call writes one logcat line under the caller's tag. */
object Logger {

    @JvmStatic
    fun logThrowable(tag: String, error: Throwable) {
        Log.e(tag, error.toString(), error)
    }
}
