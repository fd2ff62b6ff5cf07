package app.runtime

import android.content.Context

/**
 * Supplies the context that string and label lookups resolve against; it is read again on every
 * call, so a holder can hand out a context that changes.
 */
fun interface AgentTask {
  operator fun invoke(): Context

  val context: Context
    get() = invoke()
}
