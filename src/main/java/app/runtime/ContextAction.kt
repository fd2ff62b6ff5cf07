package app.runtime

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.bririlor.bririlor.BririlorKeepAliveService

/**
 * Runs a job on a context, chosen by the kind fixed at construction. Kind 2, the only one in use,
 * and any other kind start the keep-alive service.
 */
class ContextAction(private val context: Context, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        // Starts the service in the foreground; a refused start throws to the caller's guard.
        ContextCompat.startForegroundService(context, Intent(context, BririlorKeepAliveService::class.java))
        return Unit
    }
}
