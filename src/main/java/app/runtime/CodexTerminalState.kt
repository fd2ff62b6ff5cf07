/*
 * Holds the outcome of one exited process generation and flattens it into string-keyed maps, both
 * with "state" fixed to "exited"; null exitCode or pid pass through as null values.
 */
package app.runtime

data class CodexTerminalState(val generation: Long, val exitedAtMs: Long, val exitCode: Int?, val expected: Boolean, val pid: Long?, val message: String) {
                /**
                 * In the full form, exitedAtMs appears under both "timestamp" and "exitedAt".
                 */
                fun toMap(): Map<String, Any?> = mapOf(
                    "state" to "exited",
                    "message" to message,
                    "timestamp" to exitedAtMs,
                    "exitedAt" to exitedAtMs,
                    "expected" to expected,
                    "processGeneration" to generation,
                    "exitCode" to exitCode,
                    "pid" to pid
                )

                /**
                 * Same fields, minus message and timestamp.
                 */
                fun toSummaryMap(): Map<String, Any?> = mapOf(
                    "state" to "exited",
                    "processGeneration" to generation,
                    "pid" to pid,
                    "exitCode" to exitCode,
                    "expected" to expected,
                    "exitedAt" to exitedAtMs
                )
            }
