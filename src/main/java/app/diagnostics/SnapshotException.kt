/*
 * A checked-style Exception carrying only a message, with no cause attached.
 */
package app.diagnostics

class SnapshotException(
    message: String,
) : Exception(message)
