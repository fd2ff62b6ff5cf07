package app.transcode

import android.content.Context
import android.util.Log
import app.collections.ActionFunction
import app.runtime.KeepAliveAction
import app.runtime.LambdaAdapter
import app.runtime.SwitchCallback
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A parsed media request. The top-level kinds are [EncodeRequest], [FramesRequest] and
 * [ControlRequest]; an encode wraps a [RawJob] or [Y4mJob], a control wraps an [InfoJob],
 * [StatusJob] or [CancelJob].
 */
sealed class MediaRequest {
    /** The op the request names on the wire. */
    open val op: ContentType
        get() = when (this) {
            is EncodeRequest, is RawJob, is Y4mJob -> ContentType.ENCODE
            is FramesRequest -> ContentType.FRAMES
            is ControlRequest -> request.op
            is InfoJob -> ContentType.INFO
            is StatusJob -> ContentType.STATUS
            is CancelJob -> ContentType.CANCEL
        }

    /** The op that replies to this request report. */
    open val outputFormat: ContentType
        get() = op

    open val jobId: String
        get() = when (this) {
            is EncodeRequest -> request.jobId
            is FramesRequest -> request.jobId
            is ControlRequest -> request.jobId
            else -> codecName
        }

    /** The job id under which the job source names itself. */
    open val codecName: String
        get() = jobId

    open val outputPath: String
        get() = when (this) {
            is EncodeRequest -> request.outputPath
            is FramesRequest -> request.outDirPath
            else -> throw IllegalStateException("$op request has no output")
        }

    open val overwrite: Boolean
        get() = when (this) {
            is EncodeRequest -> request.overwrite
            is FramesRequest -> request.overwrite
            else -> throw IllegalStateException("$op request has no output")
        }

    open val bitrateBps: Long
        get() = (this as? EncodeRequest)?.request?.bitrateBps
            ?: throw IllegalStateException("$op request has no encoder settings")

    open val gopSeconds: Int
        get() = (this as? EncodeRequest)?.request?.gopSeconds
            ?: throw IllegalStateException("$op request has no encoder settings")

    open val profile: Int
        get() = (this as? EncodeRequest)?.request?.profile
            ?: throw IllegalStateException("$op request has no encoder settings")

    open val level: Int
        get() = (this as? EncodeRequest)?.request?.level
            ?: throw IllegalStateException("$op request has no encoder settings")

    // The call forms that the server and the encoder use.
    fun outputFormat(): ContentType = outputFormat
    fun outputPath(): String = outputPath
    fun overwrite(): Boolean = overwrite
    fun bitrateBps(): Long = bitrateBps
    val bitrate: Long get() = bitrateBps
    val gop: Int get() = gopSeconds

    /**
     * The request as compact JSON text, field by field. Two requests for the same job compare by
     * this text: equal text means the same request.
     */
    fun extractRequestToJson(): String {
        val json = JsonObject()
        json.put("op", toJsonValue(op.wireName))
        json.put("jobId", toJsonValue(jobId))
        when (this) {
            is EncodeRequest -> return request.extractRequestToJson()
            is ControlRequest -> return request.extractRequestToJson()
            is FramesRequest -> json.put("request", toJsonValue(request.toString()))
            is RawJob -> {
                json.put("mode", toJsonValue("raw"))
                json.put("pixelFormat", toJsonValue(pixelFormat.wire))
                json.put("width", toJsonValue(width))
                json.put("height", toJsonValue(height))
                json.put("fpsNum", toJsonValue(fpsNumerator))
                json.put("fpsDen", toJsonValue(fpsDenominator))
                json.put("expectFrames", toJsonValue(expectFrames))
            }
            is Y4mJob -> {
                json.put("mode", toJsonValue("y4m"))
                json.put("inputPath", toJsonValue(inputPath))
            }
            is InfoJob, is StatusJob, is CancelJob -> return StringBuilder().also { writeJson(json, it) }.toString()
        }
        json.put("outputPath", toJsonValue(outputPath))
        if (this !is FramesRequest) {
            json.put("bitrateBps", toJsonValue(bitrateBps))
            json.put("gopSeconds", toJsonValue(gopSeconds))
            json.put("profile", toJsonValue(profile))
            json.put("level", toJsonValue(level))
        }
        json.put("overwrite", toJsonValue(overwrite))
        val builder = StringBuilder()
        writeJson(json, builder)
        return builder.toString()
    }

    companion object {
        private val runtimeLock = Any()

        /** The media jobs server, built on the first start. */
        @Volatile
        private var server: MediaIpcServer? = null

        /** Builds the path policy of each job; set with [server]. */
        @Volatile
        private var policies: SwitchCallback? = null

        /**
         * The agents' sandbox path policy as a job of the started media jobs server gets it (the
         * workspace, tmp and profile folders), or null while the server is not listening.
         */
        @JvmStatic
        fun currentPolicy(): FrameOutputManager? =
            if (server?.started?.get() == true) policies?.invoke() as FrameOutputManager? else null

        /**
         * Starts the media jobs server on `<filesDir>/bririlor-runtime/ipc/media-v1.sock` unless it is listening
         * already. Jobs may read and write in the runtime's workspace and tmp directories and in
         * the Codex profile folders; their records are kept under `<filesDir>/media-jobs`. A failed
         * start is logged, and the next call tries again.
         */
        @JvmStatic
        fun startRuntime(context: Context) {
            val current = server
            if (current != null && current.started.get()) return
            synchronized(runtimeLock) {
                try {
                    val ipc = server ?: buildServer(context.applicationContext).also { server = it }
                    ipc.start()
                } catch (error: Throwable) {
                    Log.w("KevaMediaIpc", "media IPC start failed: " + error.javaClass.simpleName + ": " + error.message)
                }
            }
        }

        private fun buildServer(context: Context): MediaIpcServer {
            val fileOps = FileOps.PRIMARY
            val filesDir = context.filesDir
            val runtimeDir = File(filesDir, "bririlor-runtime")
            val store = ActionFunction(fileOps, 7).invoke(File(filesDir, "media-jobs")) as JobStore
            val outputs = FrameOutputManager(File(runtimeDir, "workspace"), File(runtimeDir, "tmp"), fileOps, store, emptyList())
            // Each job gets a policy that also admits the profile folders present when it starts.
            val policies = SwitchCallback(19, outputs, File(context.getDir("flutter", Context.MODE_PRIVATE), "codex_profiles"))
            this.policies = policies
            val registry = JobManager(filesDir, store, policies, fileOps)
            val binder = LambdaAdapter(1, null, MediaIpcServer::class.java, "bindSocket", "bindSocket(Ljava/io/File;)Lapp/transcode/SocketPair;", 0, 3)
            val lease = KeepAliveAction(context, 4)
            return MediaIpcServer(
                runtimeDir,
                registry,
                outputs,
                { policies() as FrameOutputManager },
                { file -> binder(file) as SocketPair },
                { jobId -> lease(jobId) as AutoCloseable? },
                fileOps,
            )
        }

        /** A direct buffer of [size] bytes in the platform's byte order, as GL calls need. */
        @JvmStatic
        fun allocateNativeBuffer(size: Int): ByteBuffer =
            ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())

        /** The profile folders under [root]: its subdirectories by name, none when it cannot be listed. */
        @JvmStatic
        fun listProfileDirs(root: File): List<File> =
            root.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name } ?: emptyList()
    }
}
