package app.phone.ipc

import android.app.NotificationManager
import android.content.Context

/**
 * The phone-use platform handle: the app's context, the function that gives the context to read
 * the app's strings with (in the locale the user chose), and the system services read through it.
 */
class WakeLockHolder(context: Context, contextProvider: (Context) -> Context) {
    /** The app's Context. */
    @JvmField val context: Any = context

    /** A (Context) -> Context giving the context to read localized strings with. */
    @JvmField val contextProvider: Any = contextProvider

    val applicationContext: Context
        get() = (context as Context).applicationContext

    fun notificationManager(): NotificationManager =
        (context as Context).getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
