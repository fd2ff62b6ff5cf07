package app

import android.os.Handler

/** Process-wide services; [bus] runs posted tasks on the thread that owns it, when one is set. */
object AppServices {
    @Volatile
    var bus: Handler? = null
}
