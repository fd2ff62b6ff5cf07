package app.diagnostics

/**
 * Thrown by a snapshot component collector that cannot read its source; the capture then records
 * the component as failed.
 */
class ValidationException : Exception("snapshot component unavailable")
