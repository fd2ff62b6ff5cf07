/*
 * Holds one private SharedPreferences file, shared process-wide through a single lazily built
 * instance.
 */
package app.task

import android.content.Context

internal class NotificationPrefs private constructor(val preferences: android.content.SharedPreferences) {
  constructor(context: Context) : this(
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
  )

  companion object {
    private const val PREFS_NAME = "task_notification_prefs"

    // Volatile lets threads that skip the lock see an instance published by another thread.
    @Volatile
    private var instance: NotificationPrefs? = null

    /** The one instance, built from the application context on first use. */
    fun get(context: Context): NotificationPrefs = instance ?: synchronized(this) {
      // The second check under the lock stops two racing callers from each building an instance.
      instance ?: NotificationPrefs(context.applicationContext ?: context).also { instance = it }
    }
  }
}
