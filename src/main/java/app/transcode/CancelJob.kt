/*
 * Request to cancel the job with the given id, printed compactly.
 */
package app.transcode

data class CancelJob(override val jobId: String) : MediaRequest() {
    override val op: ContentType = ContentType.CANCEL

    override fun toString(): String = "Cancel(jobId=$jobId)"
}
