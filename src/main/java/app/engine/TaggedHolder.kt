package app.engine

import android.os.Handler
import app.diagnostics.PathPatterns
import app.diagnostics.SnapshotException
import app.media.worker.LooperHolder
import app.transcode.ContentType
import app.transcode.EncodeTask
import app.transcode.FileOps
import app.transcode.FrameExtractor
import app.transcode.FrameOutputManager
import app.transcode.FramesRequest2
import app.transcode.MediaSource
import java.io.File
import java.io.IOException

/**
 * One holder that plays a role chosen by kind. Kind 15 is the diagnostics redactor: it finds
 * secret-shaped text (credentials in key=value form, authorization headers, user info in URLs,
 * private keys and the token formats of the agents' and code hosts' APIs), masks it in free
 * text and rejects event fields that carry it. The handler form ([HANDLER]) is the location
 * engine's handler on one of its loopers.
 */
class TaggedHolder(@JvmField val kind: Int) : MediaSource {

    /** The pair form's two values, read back by the task it is handed to; null in the other forms. */
    @JvmField var first: Any? = null
    @JvmField var second: Any? = null

    /** Pair form: holds two values for a task that reads them back as [first] and [second]. */
    constructor(first: Any?, second: Any?) : this(PAIR) {
        this.first = first
        this.second = second
    }

    /** Pair form as a media frames job: [first] is its request, [second] its file operations. */
    private val framesRequest: FramesRequest2 get() = first as FramesRequest2

    override fun getName(): String = framesRequest.jobId

    /** A frames job reads its input file itself: nothing streams on the socket. */
    override fun isEnabled(): Boolean = false

    override fun getConfig(): String = framesRequest.toRequestJson()

    override fun getOutputPath(): String = framesRequest.outDirPath

    override fun getOperation(): ContentType = ContentType.FRAMES

    override fun createJob(policy: FrameOutputManager): EncodeTask = FrameExtractor(policy, framesRequest, second as FileOps)

    override fun getDescription(): String = framesRequest.toString()

    /** Handler form: the [LooperHolder] it runs on and its [Handler]. */
    @JvmField var extra: Any? = null
    @JvmField var value: Any? = null

    private val handler: Handler get() = value as Handler

    fun post(task: Runnable): Boolean = handler.post(task)

    /** [post] under the name the location engine's sensor switch calls. */
    fun postToHandler(task: Runnable): Boolean = post(task)

    fun postDelayed(task: Runnable, delayMs: Long): Boolean = handler.postDelayed(task, delayMs)

    fun removeCallbacks(task: Runnable) = handler.removeCallbacks(task)

    /** Drops every queued task and message. */
    fun removeAllCallbacks() = handler.removeCallbacksAndMessages(null)

    fun sendMessage(what: Int): Boolean = handler.sendEmptyMessage(what)

    fun sendMessageWithObject(what: Int, obj: Any?): Boolean = handler.sendMessage(handler.obtainMessage(what, obj))

    fun sendDelayedMessage(what: Int, delayMs: Long): Boolean = handler.sendEmptyMessageDelayed(what, delayMs)

    fun sendMessageDelayed(what: Int, arg1: Int, obj: Any?, delayMs: Long): Boolean =
        handler.sendMessageDelayed(handler.obtainMessage(what, arg1, 0, obj), delayMs)

    fun removeMessages(what: Int) = handler.removeMessages(what)

    /** A request this handler waits for failed: message 2, with [code] in arg1 and [error] as its object. */
    fun onFailure(error: Throwable, code: Int, request: Any?): Boolean =
        handler.sendMessage(handler.obtainMessage(2, code, 0, error))

    /** The items handed to [enqueue], oldest first; guarded by itself. */
    val queued = ArrayDeque<Any?>()

    /** Appends [item] to [queued] as it is; nothing about the item is checked. */
    fun enqueue(item: Any?) {
        synchronized(queued) { queued.addLast(item) }
    }

    /** Masks every secret-shaped part of [text] with "<redacted>"; a key=value keeps its key. */
    fun normalize(text: String): String {
        var result = text
        for (pattern in SECRET_PATTERNS) {
            result = pattern.replace(result) { match ->
                val key = match.groupValues.getOrNull(1)
                if (key != null) "$key=$REDACTED" else REDACTED
            }
        }
        return result
    }

    /** True when [value] holds secret-shaped text anywhere in it. */
    fun containsSecret(value: String): Boolean = SECRET_PATTERNS.any { it.containsMatchIn(value) }

    /** [normalize], then content and file URIs become "<uri>" and user paths "<path>". */
    fun sanitize(text: String): String =
        PathPatterns.PATH_PATTERN.replace(PathPatterns.URI_PATTERN.replace(normalize(text), "<uri>"), "<path>")

    /**
     * Checks every value of [fields], nested maps and lists included.
     *
     * @throws SnapshotException naming the first field whose value carries a secret
     */
    fun validateMap(fields: Map<String, Any?>) {
        for ((key, value) in fields) validateValue(value, key)
    }

    /**
     * @throws SnapshotException naming [field] when [value] carries a secret; the message never
     * holds the value itself
     */
    fun validateFields(value: String, field: String) {
        if (containsSecret(value)) throw SnapshotException("field '$field' carries a secret-shaped value")
    }

    private fun validateValue(value: Any?, field: String) {
        when (value) {
            is String -> validateFields(value, field)
            is Map<*, *> -> for ((key, item) in value) validateValue(item, "$field.$key")
            is Iterable<*> -> for (item in value) validateValue(item, field)
            is Array<*> -> for (item in value) validateValue(item, field)
        }
    }

    companion object {
        private const val REDACTED = "<redacted>"

        /** Kind of the pair form; the kinds with a role of their own are not negative. */
        const val PAIR = -1

        /** Kind of the handler form. */
        const val HANDLER = -2

        /**
         * Deletes [dir] and everything under it; answers the bytes the deleted files held.
         *
         * @throws IOException when something could not be deleted
         */
        @JvmStatic
        fun deleteTree(dir: File): Long {
            val size = dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
            if (dir.exists() && !dir.deleteRecursively()) throw IOException("cannot delete ${dir.path}")
            return size
        }

        /** The handler form: [handler] running on [holder]'s looper. */
        @JvmStatic
        fun onLooper(holder: LooperHolder, handler: Handler): TaggedHolder =
            TaggedHolder(HANDLER).apply {
                extra = holder
                value = handler
            }

        /** A first group, where present, is a key that stays readable. Headers go before key=value. */
        private val SECRET_PATTERNS = listOf(
            Regex("""(?i)\b(?:bearer|basic)\s+[A-Za-z0-9._~+/=\-]{8,}"""),
            Regex(
                """(?i)\b((?:api[_-]?key|access[_-]?token|refresh[_-]?token|id[_-]?token|auth[_-]?token|""" +
                    """client[_-]?secret|secret|password|passwd|token|authorization|cookie))\s*[:=]\s*["']?[^\s"'&,;]+""",
            ),
            Regex("""(?<=://)[^\s/:@]+:[^\s/@]+(?=@)"""),
            Regex("""-----BEGIN [A-Z ]*PRIVATE KEY-----[\s\S]*?(?:-----END [A-Z ]*PRIVATE KEY-----|$)"""),
            Regex("""\bsk-[A-Za-z0-9_\-]{16,}"""),
            Regex("""\b(?:gh[pousr]_[A-Za-z0-9]{20,}|github_pat_[A-Za-z0-9_]{20,})"""),
            Regex("""\b(?:AKIA|ASIA)[0-9A-Z]{16}\b"""),
            Regex("""\bAIza[0-9A-Za-z_\-]{35}"""),
            Regex("""\bxox[abposr]-[A-Za-z0-9\-]{10,}"""),
            Regex("""\beyJ[A-Za-z0-9_\-]{8,}\.[A-Za-z0-9_\-]{8,}\.[A-Za-z0-9_\-]{8,}"""),
        )
    }
}
