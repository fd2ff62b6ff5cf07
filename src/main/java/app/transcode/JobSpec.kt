package app.transcode

import app.request.RequestPayload
import java.io.File

/** Job paths and flags, built either from files or from path strings with request details. */
internal class JobSpec {
    /**
     * Both constructors set the path fields. They hold File or String depending on which
     * constructor ran, so readers must check the type.
     */
    val jobId: String
    val outputPath: Any
    val partialPath: Any
    val overwrite: Boolean
    val keepPartial: Boolean
    var request: Any?
    var metadataIndex: Any?
    var outputPublished: Boolean = false

    /**
     * The File-based form leaves request and metadataIndex null and outputPublished false.
     */
    constructor(
        jobId: String,
        outputPath: File,
        partialPath: File,
        overwrite: Boolean,
        keepPartial: Boolean
    ) {
        this.jobId = jobId
        this.outputPath = outputPath
        this.partialPath = partialPath
        this.overwrite = overwrite
        this.keepPartial = keepPartial
        request = null
        metadataIndex = null
    }

    constructor(
        jobId: String,
        outputPath: String,
        partialPath: String,
        request: RequestPayload,
        overwrite: Boolean,
        keepPartial: Boolean,
        outputPublished: Boolean,
        metadataIndex: Int?
    ) {
        this.jobId = jobId
        this.outputPath = outputPath
        this.partialPath = partialPath
        this.request = request
        this.overwrite = overwrite
        this.keepPartial = keepPartial
        this.outputPublished = outputPublished
        this.metadataIndex = metadataIndex
    }
}
