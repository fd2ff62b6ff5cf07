package app.transcode

import java.io.File

/** Job paths and flags, built either from files or from path strings with request details. */
class JobSpec {
    /**
     * Both constructors set the path fields as files; the string form converts its paths.
     */
    val jobId: String
    val outputPath: File
    val partialPath: File
    val overwrite: Boolean
    /** True when nothing stood at [outputPath] when the job was prepared. */
    val keepPartial: Boolean
    val outputAbsent: Boolean get() = keepPartial
    var request: Any?
    var metadataIndex: Any?
    var outputPublished: Boolean = false
    /** The same flag as [outputPublished]: set once the staged output is in place. */
    var published: Boolean
        get() = outputPublished
        set(value) { outputPublished = value }
    /** Where the frames displaced from an existing output directory wait during a publish. */
    var rollbackDir: File? = null
    /** Set when a failed publish could not restore every displaced frame; those stay here. */
    var preservedRollbackDir: File? = null

    /**
     * The File-based form leaves request and metadataIndex null and outputPublished false.
     */
    constructor(
        jobId: String,
        outputPath: File,
        partialPath: File,
        overwrite: Boolean,
        outputAbsent: Boolean
    ) {
        this.jobId = jobId
        this.outputPath = outputPath
        this.partialPath = partialPath
        this.overwrite = overwrite
        this.keepPartial = outputAbsent
        request = null
        metadataIndex = null
    }

    constructor(
        jobId: String,
        outputPath: String,
        partialPath: String,
        request: MediaRequest,
        overwrite: Boolean,
        keepPartial: Boolean,
        outputPublished: Boolean,
        metadataIndex: Int?
    ) {
        this.jobId = jobId
        this.outputPath = File(outputPath)
        this.partialPath = File(partialPath)
        this.request = request
        this.overwrite = overwrite
        this.keepPartial = keepPartial
        this.outputPublished = outputPublished
        this.metadataIndex = metadataIndex
    }
}
