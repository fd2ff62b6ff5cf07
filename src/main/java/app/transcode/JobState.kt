package app.transcode

/**
 * State of a media job, written by its wire name. The order matters: states before RUNNING are
 * waiting, and those after CANCELLING are terminal.
 */
enum class JobState(val wireName: String) {
    ACCEPTED("accepted"),
    QUEUED("queued"),
    RUNNING("running"),
    CANCELLING("cancelling"),
    SUCCEEDED("succeeded"),
    FAILED("failed"),
    CANCELLED("cancelled"),
    /** The job's output was published: its record directory holds the `committed` marker. */
    COMMITTED("committed");

    fun isTerminal(): Boolean = ordinal > CANCELLING.ordinal

    val wire: String get() = wireName

    val value: String get() = wireName
}
