package app.phoneuse

import com.bririlor.bririlor.phoneuse.adb.AdbEndpoint
import com.bririlor.bririlor.phoneuse.adb.AdbOperation

/** Connects to [endpoint] for [generation] under [operation], as attempt [attempt]. */
internal class AdbConnectTask(
    private val owner: PhoneUseRepository,
    private val generation: Long,
    private val endpoint: AdbEndpoint,
    private val operation: AdbOperation,
    private val attempt: PhaseAction,
    private val wirelessRetry: Boolean,
) : Runnable {
    override fun run() {
        owner.connect(generation, endpoint, operation, attempt, wirelessRetry)
    }
}
