package app.runtime

/**
 * How one pack deploy ended: KEPT when the installed pack already matched its marker, ADOPTED when
 * files found without a marker matched the archive, EXTRACTED after a fresh extraction.
 */
enum class DeployOutcome {
    KEPT,
    ADOPTED,
    EXTRACTED,
}
