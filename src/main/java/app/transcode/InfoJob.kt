/*
 * Represents a request known only by its job id, whose output format is always ContentType.INFO;
 * equality, hashing and the Info(...) text use the job id alone.
 */
package app.transcode

class InfoJob : MediaRequest {
    override val jobId: String
    override val outputFormat: ContentType = ContentType.INFO
    constructor(jobId: String) {
        this.jobId = jobId
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InfoJob) return false
        if (jobId != other.jobId) return false
        return true
    }

    override fun hashCode(): Int {
        return jobId.hashCode()
    }

    override fun toString(): String {
        return "Info(jobId=$jobId)"
    }
}
