/*
 * Represents a request known only by its job id, whose output format is always ContentType.STATUS;
 * equality, hashing and the Status(...) text use the job id alone.
 */
package app.transcode

class StatusJob : MediaRequest {
    override val jobId: String
    override val outputFormat: ContentType = ContentType.STATUS
    constructor(jobId: String) {
        this.jobId = jobId
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StatusJob) return false
        if (jobId != other.jobId) return false
        return true
    }

    override fun hashCode(): Int {
        return jobId.hashCode()
    }

    override fun toString(): String {
        return "Status(jobId=$jobId)"
    }
}
