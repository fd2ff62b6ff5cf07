/*
 * Reports an install failure to the Flutter caller through InstallManager.postInstallReply,
 * building the reply text from the throwable's message.
 */
package app.runtime

import io.flutter.plugin.common.MethodChannel.Result as MethodResult

internal class InstallFailureHandler(private val installer: InstallManager, private val callback: MethodResult, private val kind: Int) : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        // Kind 0 picks one engine's text, and every other kind picks the other engine's.
        when (kind) {
            0 -> InstallManager.postInstallReply("Failed to install Claude Code: ${p1.message}", callback)
            else -> InstallManager.postInstallReply("Failed to install Codex engine: ${p1.message}", callback)
        }
    }
}
