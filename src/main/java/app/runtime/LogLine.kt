/*
 * A telemetry event carrying one log line and the process generation it came from, exported as
 * line and processGeneration attributes and compared by both values.
 */
package app.runtime

class LogLine(
    generation: Long,
    line: String,
) : TelemetryEvent() {
    internal val line: String = line
    internal val generation: Long = generation

    /**
     * Builds a new mutable map on each call, so callers may modify the result without affecting
     * the event.
     */
    override fun toAttributes(): Map<String, Any?> {
        val attributes = mutableMapOf<String, Any?>()
        attributes["line"] = line
        attributes["processGeneration"] = generation

        return attributes
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LogLine) return false
        if (line != other.line) return false
        if (generation != other.generation) return false

        return true
    }

    override fun hashCode(): Int {
        var result = line.hashCode()
        result = 31 * result + generation.hashCode()
        return result
    }

    override fun toString(): String = "Line(line=$line, generation=$generation)"
}
