package app.runtime

/**
 * Who holds the process-wide engine slot (EngineMutex): nobody, the Codex app-server, the Claude
 * CLI or the tooling. Only one engine runs at a time.
 */
enum class LeaseOwner {
    NONE,
    CODEX,
    CLAUDE,
    TOOLING,
}
