package app.task

import android.content.Context

/** Holds the application context for the task services; ServiceLocator keeps the one [instance]. */
class TaskContextHolder(val context: Context) {
    companion object {
        @Volatile
        var instance: TaskContextHolder? = null
    }
}
