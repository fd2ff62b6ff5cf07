package app.runtime

import app.diagnostics.DiagnosticsManager

/**
 * Lazily supplied services of the Codex manager; kind 1 is the app's DiagnosticsManager.
 */
class ManagerProviders(val manager: CodexProcessManager, val kind: Int) : () -> Any? {
    override fun invoke(): Any? = DiagnosticsManager.getInstance(manager.context)
}
