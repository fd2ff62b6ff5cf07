package app.transcode

import android.graphics.Bitmap
import app.encoder.FrameResult
import app.runtime.ResultCallback
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * The frames job: decodes the input video and writes the chosen frames as JPEG or PNG files plus
 * `frames.json` into a staging directory, which [policy] publishes as the requested output
 * directory once every frame is written.
 */
internal class FrameExtractor(
    private val policy: FrameOutputManager,
    private val request: FramesRequest2,
    private val fileOps: FileOps,
) : EncodeTask {
    /** Gets frames written, the last frame's time in ms and the wall time in ms as Longs. */
    var progressCallback: Function3<Any?, Any?, Any?, Any?>? = null
    private var output: ResultCallback? = null
    private val completionLock = Any()
    @Volatile private var stopped = false
    @Volatile private var finished = false
    private val startNanos = System.nanoTime()

    override fun setOutput(p: ResultCallback) {
        output = p
    }

    /** Asks the job to stop between frames. Returns false once the job has already finished. */
    override fun isFinished(): Boolean {
        synchronized(completionLock) {
            if (finished) return false
            stopped = true
        }
        return true
    }

    override fun run(): FrameResult {
        val notes = JsonArray()
        val entries = ArrayList<FrameEntry>()
        var outputDir: File? = null
        var spec: JobSpec? = null
        var stream: FileInputStream? = null
        var decoder: VideoDecoder? = null
        var plan: Plan? = null
        var outputWidth = 0
        var outputHeight = 0
        var observed: JsonObject? = null
        var error: EncodeException? = null
        try {
            val inputFile = policy.resolveInputOrMissing(request.inputPath)
            val dir = policy.resolveOutputDir(request.outDirPath).also { outputDir = it }
            val input = fileOps.openRegularInput(inputFile.path).also { stream = it }
            val videoDecoder = VideoDecoder(input.fd).also { decoder = it }
            val size = outputSize(videoDecoder.width, videoDecoder.height)
            outputWidth = size.first
            outputHeight = size.second
            val targets = planTargets(videoDecoder, notes).also { plan = it }
            videoDecoder.start(outputWidth, outputHeight)
            val staging = policy.prepareStaging(dir, request.jobId, request.overwrite).also { spec = it }
            // Frames are decoded in time order; each keeps its place in the request's order.
            @Suppress("UNCHECKED_CAST")
            val requested = targets.targetsUs as List<Long>
            val order = requested.indices.sortedBy { requested[it] }
            val extension = request.format.wire
            videoDecoder.decode(order.map { requested[it] }, { stopped }) { position, ptsUs, keyframe, pixels ->
                val index = order[position] + 1
                val name = "frame_%06d.%s".format(index, extension)
                writeImage(File(staging.partialPath, name), pixels, outputWidth, outputHeight)
                val ptsMs = ptsUs / 1000L
                entries += FrameEntry(index, ptsMs, name, keyframe, outputWidth, outputHeight)
                report(entries.size.toLong(), ptsMs)
            }
            if (entries.size < requested.size) {
                notes.add("${requested.size - entries.size} requested frames lie past the end of the input and were skipped")
            }
            observed = ReportBuilder2.buildDecoderSummary(observe(videoDecoder), notes)
            val manifest = manifest(notes, observed, plan, outputWidth, outputHeight, dir, entries.size, true, null)
            manifest.put("frames", JsonArray().apply {
                for (entry in entries.sortedWith(ORDER_BY_INDEX)) {
                    add(JsonObject().put("index", entry.index).put("ptsMs", entry.ptsMs).put("file", entry.file)
                        .put("keyframe", entry.keyframe).put("width", entry.width).put("height", entry.height))
                }
            })
            val text = StringBuilder().also { writeJson(manifest, it) }.append('\n').toString()
            File(staging.partialPath, "frames.json").writeText(text)
            if (stopped) throw EncodeException(ErrorCode.CANCELLED, "job cancelled", emptyMap())
            policy.publishFrames(staging)
        } catch (e: Throwable) {
            error = if (stopped) EncodeException(ErrorCode.CANCELLED, "job cancelled", emptyMap()) else e.toMediaException()
        } finally {
            decoder?.let { d ->
                if (observed == null && d.choice != null) {
                    observed = runCatching { ReportBuilder2.buildDecoderSummary(observe(d), notes) }.getOrNull()
                }
            }
            runCatching { decoder?.close() }
            runCatching { stream?.close() }
            spec?.let { runCatching { policy.discardPlan(it) } }
            synchronized(completionLock) { finished = true }
        }
        val published = spec?.outputPublished == true
        val payload = manifest(
            notes, observed, plan, outputWidth, outputHeight, outputDir, entries.size, published, error,
        )
        return FrameResult(error == null, error?.code == ErrorCode.CANCELLED, payload, error)
    }

    /** The requested size; a missing side follows the input's aspect, and with none the input's size. */
    private fun outputSize(sourceWidth: Int, sourceHeight: Int): Pair<Int, Int> {
        val width = request.width
        val height = request.height
        return when {
            width != null && height != null -> width to height
            width != null -> width to (width.toDouble() * sourceHeight / sourceWidth).roundToInt().coerceAtLeast(1)
            height != null -> (height.toDouble() * sourceWidth / sourceHeight).roundToInt().coerceAtLeast(1) to height
            else -> sourceWidth to sourceHeight
        }
    }

    /** The frame times the request asks for, at most maxFrames of them. */
    private fun planTargets(decoder: VideoDecoder, notes: JsonArray): Plan {
        val startUs = ((request.startSeconds ?: 0.0) * 1_000_000).roundToLong()
        val endUs = request.endSeconds?.let { (it * 1_000_000).roundToLong() }
        val all: List<Long> = when (request.mode) {
            SeekMode.KEYFRAMES -> decoder.syncSampleTimes(startUs, endUs)
            SeekMode.EVERY -> {
                val stepUs = (request.everySeconds!! * 1_000_000).roundToLong().coerceAtLeast(1L)
                val lastUs = endUs ?: decoder.durationUs
                val times = ArrayList<Long>()
                var time = startUs
                // One more than maxFrames is enough to tell that the list was cut.
                while (time <= lastUs && times.size <= request.maxFrames) {
                    times += time
                    time += stepUs
                }
                times
            }
            SeekMode.AT -> request.timestampsSeconds!!.map { (it * 1_000_000).roundToLong() }
        }
        val truncated = all.size > request.maxFrames
        if (truncated) notes.add("only the first ${request.maxFrames} of the selected frames were extracted (maxFrames)")
        return Plan(all.take(request.maxFrames), truncated)
    }

    private fun writeImage(file: File, pixels: ByteBuffer, width: Int, height: Int) {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            pixels.rewind()
            bitmap.copyPixelsFromBuffer(pixels)
            FileOutputStream(file).use { out ->
                val format = if (request.format == ImageFormat.PNG) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                if (!bitmap.compress(format, request.quality, out)) {
                    throw EncodeException(ErrorCode.IO, "could not encode ${file.name}", emptyMap())
                }
            }
        } finally {
            bitmap.recycle()
        }
    }

    private fun observe(decoder: VideoDecoder): ObservedSource {
        val choice = decoder.choice
        return ObservedSource(
            decoderName = choice?.name ?: "",
            hardware = choice?.isHardware,
            mimeType = decoder.mimeType,
            width = decoder.width,
            height = decoder.height,
            hdr = decoder.hdr,
            decoderColorTransfer = decoder.outputColorTransfer(),
            sdrRequested = decoder.sdrRequested,
        )
    }

    private fun manifest(
        notes: JsonArray,
        observed: JsonObject?,
        plan: Plan?,
        outputWidth: Int,
        outputHeight: Int,
        outputDir: File?,
        frameCount: Int,
        published: Boolean,
        error: EncodeException?,
    ): JsonObject = ReportBuilder2.buildManifest(
        requested = ReportBuilder2.buildRequestSummary(request),
        configured = ReportBuilder2.buildOutputSummary(
            request, outputWidth, outputHeight, plan?.targetsUs?.size ?: 0, plan?.truncatedByMaxFrames == true,
        ),
        observed = observed ?: JsonObject(),
        timing = JsonObject().put("wallMs", (System.nanoTime() - startNanos) / 1_000_000),
        notes = notes,
        outDir = outputDir?.absolutePath,
        frameCount = frameCount,
        outputPublished = published,
        errorCode = error?.code?.value,
        errorMessage = error?.message,
    )

    private fun report(framesWritten: Long, ptsMs: Long) {
        val wallMs = (System.nanoTime() - startNanos) / 1_000_000
        runCatching {
            val callback = progressCallback
            if (callback != null) {
                callback.invoke(framesWritten, ptsMs, wallMs)
            } else {
                output?.invoke(JobProgress(framesWritten, framesWritten, framesWritten, wallMs))
            }
        }
    }
}
