/*
 * Holds an owner, an optional pid, two flags and an OverlayWindow, and hasPid checks for a pid.
 */
package app.runtime

data class ReclaimResult(val owner: String?, val pid: Long?, val fullyReaped: Boolean, val hadRecord: Boolean, val verification: OverlayWindow) {
    fun hasPid(): Boolean = pid != null
}
