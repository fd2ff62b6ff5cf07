package app.diagnostics

/**
 * Successful result holding [value].
 */
data class Success(val value: Any?)
