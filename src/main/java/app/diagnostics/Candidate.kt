/*
 * Pairs a diagnostics file with its rotation priority and path class.
 */
package app.diagnostics

import java.io.File

internal data class Candidate(val file: File, val priority: Int, val pathClass: String)
