package app.phoneuse2

/**
 * What a phone request carries besides its action: the session generation its screen was read
 * at, and the intent the agent gave for it.
 */
data class JobRecord(val expectedGeneration: Long?, val intent: String?)
