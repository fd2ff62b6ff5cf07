package app.phoneuse

import java.util.concurrent.atomic.AtomicBoolean

/** Set when the user stopped the agent's phone turn; a new user turn clears it. */
object PhoneUseGuard {
    @JvmField
    val inProgress = AtomicBoolean(false)
}
