package app.phoneuse

import java.util.concurrent.atomic.AtomicBoolean

/** Set while a stop of phone use is requested; recovery refuses to reconnect until it is cleared. */
object PhoneUseStop {
    @JvmField
    val requested = AtomicBoolean(false)
}
