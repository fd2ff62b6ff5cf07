/*
 * Runs one encode from a raw or Y4M frame stream to a published MP4. run() first parses the header
 * with parseHeader, then picks and plans an AVC encoder through CodecProbe and reserves the output
 * through policy. It pulls frames from a reader until the reader returns null, drawing and
 * draining each one, and then closes and commits. Whatever happens, the finally block closes the
 * encoder, aborts an uncommitted reservation and marks the job finished; run() then builds one
 * result payload from whatever stages were reached. isFinished() may be called from another thread
 * and shares completionLock and the two volatile flags with run() to decide whether a stop still
 * counts.
 */
package app.transcode

import app.encoder.FrameResult
import app.runtime.ResultCallback
import java.io.IOException
import java.io.InputStream
import java.util.Locale

/**
 * The encode job: reads raw RGB/RGBA frames or a `.y4m` stream from [frameInput], draws each onto
 * the input surface of the device's H.264 encoder and muxes the output into an MP4 that [policy]
 * reserves beside the requested path and publishes once the encoder has finished.
 * [encoderSettingsSupplier] shuts the frame stream, so that a cancel ends a read that waits for
 * the client.
 */
class Y4mEncoder(
    val policy: EncoderSession,
    val frameInput: InputStream,
    val source: MediaRequest,
    val encoderSettingsSupplier: () -> EncoderSettings,
) : EncodeTask {
    /**
     * Progress throttling and report timing read this nanosecond clock, which is on the same scale
     * as startNanos.
     */
    val monotonicClock: () -> Long = { System.nanoTime() }
    val wallClock: () -> Long = { System.currentTimeMillis() }
    /**
     * Guards stopped and finished together: isFinished sets stopped only while finished is still
     * false, and run sets finished under the same lock. A stop request therefore either lands
     * before completion or gets false back.
     */
    val completionLock = Any()

    /**
     * Written by isFinished on the caller's thread and read at the top of each frame and in the
     * catch block; volatile makes that write visible to the encoding thread without taking the
     * lock.
     */
    @Volatile var stopped = false
    @Volatile var finished = false
    /**
     * No-op until setOutput installs the job's callback, so progress reported before that is
     * dropped.
     */
    var pendingResponse: (Any?) -> Unit = {}

    /**
     * Captured at construction, so elapsed times include any wait between creating the job and
     * calling run.
     */
    val startNanos = System.nanoTime()
    val startWallMillis: Long = wallClock()

    override fun setOutput(p: ResultCallback) {
        pendingResponse = { p(it) }
    }

    /**
     * Asks the job to stop: the frame stream is shut and the frame loop ends as cancelled. Returns
     * false once the job has already finished.
     */
    override fun isFinished(): Boolean {
        synchronized(completionLock) {
            if (finished) return false
            stopped = true
        }
        // Runs outside the lock; a failure while shutting the stream is ignored and the job still
        // counts as stopped.
        runCatching { encoderSettingsSupplier() }
        return true
    }

    override fun run(): FrameResult {
        val request = source
        // Collects the planner's note and, on success, the bitrate note; it is passed both into
        // the observed section and into the result.
        val notes = JsonArray()
        // These locals are filled as each stage succeeds. After a failure, the payload code can
        // tell how far the job got and leaves the later sections as empty objects.
        var input: MediaInputFormat? = null
        var plan: EncoderPlan? = null
        var observed: ObservedFormat? = null
        var reserved: Pair<JobFiles, FileHandle>? = null
        var encoder: VideoEncoder? = null
        var committed = false
        var framesRead = 0L
        var framesSubmitted = 0L
        var error: EncodeException? = null
        try {
            val format = parseHeader().also { input = it }
            val reader: BufferFactory =
                if (request is RawJob) RawFrameReader(frameInput, format, request.expectFrames) else Y4mFrameReader(frameInput, format)
            val choice = CodecProbe.findAvcEncoder()
            // The codec takes a whole frame rate: 30000/1001 is configured as 30.
            val fps = ((format.fpsNumerator + format.fpsDenominator / 2) / format.fpsDenominator).coerceAtLeast(1)
            val encoderPlan = CodecProbe.planEncoder(choice, format, request, fps).also { plan = it }
            encoderPlan.note?.let { notes.add(it) }
            // reserveOutput returns the job files and a handle; the encoder writes through that
            // handle's descriptor rather than to the final path.
            val outputFile = policy.resolveOutputFile(request.outputPath, request.overwrite)
            // From here on a reservation exists, so any failure below leads to abortTransaction in
            // finally.
            val files = policy.reserveOutput(outputFile, request.jobId, request.overwrite).also { reserved = it }
            val videoEncoder = VideoEncoder(choice.name, files.second.fd).also { encoder = it }
            videoEncoder.configure(encoderPlan.config)
            var lastReport = monotonicClock()
            while (true) {
                // Checked before each read. A stop that shuts the stream during a blocking read
                // surfaces instead as a read exception, which the catch block also reports as
                // CANCELLED.
                if (stopped) throw EncodeException(ErrorCode.CANCELLED, "job cancelled")
                // A null buffer is the only normal end of the loop.
                val frame = reader.buffer ?: break
                framesRead++
                val ptsUs = frame.durationMicros() * 1_000_000L * format.fpsDenominator / format.fpsNumerator
                videoEncoder.drawFrame(frame, ptsUs)
                framesSubmitted++
                videoEncoder.drain(false)
                // At most two progress events a second.
                if (monotonicClock() - lastReport >= 500_000_000L) {
                    // The clock is read again rather than reusing the compared value, so the next
                    // report comes at least 500 ms after this reset.
                    lastReport = monotonicClock()
                    report(framesRead, framesSubmitted, videoEncoder.framesEncoded)
                }
            }
            // Reached only when the first read returned null; it is raised before the final drain,
            // so nothing is committed and the reservation is aborted.
            if (framesSubmitted == 0L) throw EncodeException(ErrorCode.INPUT_FORMAT, "the input holds no frames")
            // Runs once, after every frame has been drawn; the codec format and name are read only
            // after it.
            videoEncoder.drain(true)
            val codecFormat = videoEncoder.getCodecFormat()
            observed = ObservedFormat(
                encoderName = videoEncoder.getCodecName(),
                hardware = videoEncoder.isHardwareEncoder(),
                width = codecFormat.width,
                height = codecFormat.height,
                averageBitrateBps = codecFormat.bitrateBps,
                profile = codecFormat.profile,
                level = codecFormat.level,
                bitrateMode = codecFormat.bitrateMode,
                colorFormat = codecFormat.colorFormat,
                colorRange = codecFormat.colorRange,
                colorStandard = codecFormat.colorStandard,
                colorTransfer = codecFormat.colorTransfer,
            )
            // Closing stops the muxer, which writes the MP4 index into the partial file.
            videoEncoder.close()
            // committed is set only after this call returns, so a commit that throws still leads
            // to abortTransaction.
            policy.commitTransaction(files.first, files.second)
            committed = true
        } catch (e: Throwable) {
            // Once stopped is set, any failure becomes CANCELLED, including one caused by the shut
            // stream; otherwise the failure is mapped through toMediaException.
            error = if (stopped) EncodeException(ErrorCode.CANCELLED, "job cancelled") else e.toMediaException()
        } finally {
            // On success the encoder was already closed above, so this second close has its errors
            // ignored; on failure it is the only close.
            runCatching { encoder?.close() }
            if (!committed) reserved?.let { runCatching { policy.abortTransaction(it.first, it.second) } }
            // From here on, isFinished returns false and no longer shuts the stream.
            synchronized(completionLock) { finished = true }
        }
        // Read from the encoder even after a failure, so partial progress shows in the final
        // report.
        val framesEncoded = encoder?.framesEncoded ?: 0L
        // The final progress event is sent on every path: success, failure or cancel.
        report(framesRead, framesSubmitted, framesEncoded)
        val format = input
        val encoderPlan = plan
        // Sample bytes over the stream's duration at the input frame rate.
        val measured = if (format != null && framesEncoded > 0L) {
            ((encoder?.bytesWritten ?: 0L) * 8L * format.fpsNumerator / (framesEncoded * format.fpsDenominator)).toInt()
        } else {
            // There is no measure without a parsed header or an encoded frame. Otherwise, for
            // example, 1,000,000 bytes over 100 frames at F30:1 gives 8,000,000 × 30 / 100 =
            // 2,400,000 bit/s.
            null
        }
        // Stays an empty object when the job failed before the codec format was read.
        val observedJson = observed?.let { ReportBuilder.buildObserved(it, notes, measured) } ?: JsonObject()
        // Bitrate notes are added only on success; a failed job keeps only the planner note.
        if (error == null) reportBitrate(notes, measured)
        // Null when the job failed before reserving output.
        val outputFile = reserved?.first?.outputFile
        val payload = ReportBuilder.buildResult(
            requested = format?.let { ReportBuilder.buildInput(it, request) } ?: JsonObject(),
            configured = if (format != null && encoderPlan != null) {
                // Built only when both the header parse and the encoder plan succeeded.
                ReportBuilder.buildRequested(
                    format,
                    request,
                    encoderPlan.config.frameRate,
                    encoderPlan.config.maxBFrames,
                    encoderPlan.effectiveBitrateBps.toLong(),
                    CodecProbe.bitrateModeName(encoderPlan.config.bitrateMode),
                    encoderPlan.effectiveLevel,
                )
            } else {
                JsonObject()
            },
            observed = observedJson,
            timing = stats(),
            notes = notes,
            framesRead = framesRead,
            framesSubmitted = framesSubmitted,
            framesEncoded = framesEncoded,
            outputPath = outputFile?.absolutePath,
            outputPublished = committed,
            outputBytes = if (committed) outputFile?.length() ?: 0L else 0L,
            error = error?.toJson(),
        )
        // Success means there is no error; the second flag marks cancellation, so a cancelled job
        // is both unsuccessful and cancelled.
        return FrameResult(error == null, error?.code == ErrorCode.CANCELLED, payload, error)
    }

    /** Passes the counters to the job's progress output. */
    private fun report(framesRead: Long, framesSubmitted: Long, framesEncoded: Long) {
        runCatching {
            // Elapsed milliseconds since construction; runCatching keeps a failing callback from
            // aborting the encode or its result.
            pendingResponse(JobProgress(framesRead, framesSubmitted, framesEncoded, (monotonicClock() - startNanos) / 1_000_000))
        }
    }

    /**
     * Both fields carry the same elapsed milliseconds since construction, measured with
     * System.nanoTime.
     */
    fun stats(): JsonFields {
        val now = System.nanoTime()
        return JsonFields().apply {
            val wallMillis = (now - startNanos) / 1_000_000
            put("wallMs", toJsonValue(wallMillis))
            put("totalMs", toJsonValue(wallMillis))
        }
    }

    /** Adds a note when the measured bitrate is unavailable or far from the requested one. */
    fun reportBitrate(issues: IssueList, measured: Int?) {
        val target = source.bitrateBps()
        // run passes null when no frame was encoded.
        if (measured == null) {
            issues.add("measured bitrate unavailable")
            return
        }
        val ratio = measured.toDouble() / target
        val pct = "".format(ratio * 100)
        val base = "measured bitrate $measured bit/s is $pct% of the requested $target; "
        // Ratios from 0.85 to 1.15 inclusive add no note. For a request of 4,000,000 bit/s, a
        // measured 3,000,000 gives 0.75 and the under-target note, while 4,400,000 gives 1.1 and
        // no note.
        when {
            ratio < 0.85 ->
                issues.add(
                    base +
                        "the VBR target was not reached (the encoder spends fewer bits on low-complexity content)",
                )
            ratio > 1.15 ->
                issues.add(
                    base +
                        "the VBR target was exceeded (very high-detail content: the encoder hit its quantizer " +
                        "limit and could not compress further; a lower --bitrate will not make the file smaller)",
                )
        }
    }

    @Throws(EncodeException::class)
    fun parseHeader(): MediaInputFormat {
        val request = source
        // Raw requests carry their geometry and rate in the request itself, so nothing is read
        // from the stream here and all of it is left for the raw reader.
        if (request is RawEncodeRequest) {
            val fmt = request.pixelFormat
            // For example, 1921×1080 is rejected as UNSUPPORTED because a 4:2:0 layout needs even
            // sides.
            if (request.width % 2 != 0 || request.height % 2 != 0) {
                throw EncodeException(
                    ErrorCode.UNSUPPORTED,
                    "odd dimensions ${request.width}${request.height} are not supported for 4:2:0 H.264",
                )
            }
            // The sixth argument records whether the pixel format is RGB24; colour range and
            // siting are left null for raw input.
            return MediaInputFormat(
                request.width,
                request.height,
                request.fpsNumerator,
                request.fpsDenominator,
                fmt,
                fmt == PixelFormat.RGB24,
                "raw",
                null,
                null,
            )
        }
        // Requests that are neither raw nor Y4M end here.
        if (request !is Y4mEncodeRequest) throw NoWhenBranchMatchedException()
        val chromaFormats = ParamParser.CHROMA_FORMATS
        // Header line: bytes up to the first newline, at most 1024 of them.
        val headerBytes = ArrayList<Byte>(64)
        var headerText: String?
        while (true) {
            val read =
                try {
                    // Bytes are read one at a time, so the stream stops exactly after the newline
                    // and leaves every following byte for the frame reader.
                    frameInput.read()
                } catch (e: IOException) {
                    throw EncodeException(ErrorCode.IO, "reading Y4M header: ${e.message}")
                }
            if (read == -1) {
                // End of stream before a newline still yields a header if any bytes were read;
                // with none, headerText stays null and the stream counts as empty.
                headerText = if (headerBytes.isEmpty()) null else String(headerBytes.toByteArray(), Charsets.UTF_8)
                break
            }
            if (read == '\n'.code) {
                headerText = String(headerBytes.toByteArray(), Charsets.UTF_8)
                break
            }
            headerBytes.add(read.toByte())
            // Checked after adding, so a 1,024-byte line passes and the 1,025th byte fails.
            if (headerBytes.size > 1024) {
                throw EncodeException(ErrorCode.INPUT_FORMAT, "Y4M header exceeds 1024 bytes")
            }
        }
        val headerLine =
            headerText ?: throw EncodeException(ErrorCode.INPUT_FORMAT, "empty stream: no Y4M header")
        if (!headerLine.startsWith("YUV4MPEG2")) {
            throw EncodeException(ErrorCode.INPUT_FORMAT, "not a Y4M stream: header does not start with YUV4MPEG2")
        }

        var width = -1
        var height = -1
        var fpsNumerator = -1
        var fpsDenominator = -1
        var chroma = ""
        var colorRange = false

        // substring(9) drops the 9-character magic. Runs of spaces give empty tokens, which are
        // skipped, and a repeated tag overwrites the earlier value.
        for (tag in headerLine.substring(9).trim().split(*charArrayOf(' '))) {
            if (tag.isEmpty()) continue
            // The first character selects the tag and the rest is its value, so W1920 gives 1920
            // as the width value.
            val value = tag.substring(1)
            when (tag[0]) {
                'W' -> width = ParamParser.parsePositiveInt(value, "")
                'H' -> height = ParamParser.parsePositiveInt(value, "")
                'F' -> {
                    // F30000:1001 splits into exactly two parts; F30 or F1:2:3 is rejected.
                    val parts = value.split(*charArrayOf(':'))
                    if (parts.size != 2) {
                        throw EncodeException(ErrorCode.INPUT_FORMAT, "malformed F tag: $tag")
                    }
                    fpsNumerator = ParamParser.parsePositiveInt(parts[0], "F numerator")
                    fpsDenominator = ParamParser.parsePositiveInt(parts[1], "F denominator")
                }
                'A' -> Unit // pixel aspect ratio: accepted, irrelevant to encoding
                'I' -> if (value.isEmpty()) throw EncodeException(ErrorCode.INPUT_FORMAT, "malformed I tag: $tag")
                'C' -> chroma = value
                'X' -> {
                    // X extensions are matched case-insensitively; the YSCSS value is lowercased
                    // and checked against the same chroma list as the C tag.
                    val extension = value.uppercase(Locale.ROOT)
                    when {
                        extension.startsWith("YSCSS=") -> {
                            val subsampling = extension.substringAfter("YSCSS=").lowercase(Locale.ROOT)
                            if (subsampling !in chromaFormats) {
                                throw EncodeException(
                                    ErrorCode.INPUT_FORMAT,
                                    "unsupported XYSCSS=$subsampling; only 4:2:0 is supported",
                                )
                            }
                        }
                        extension.startsWith("COLORRANGE=") ->
                            colorRange = when (extension.substringAfter("COLORRANGE=")) {
                                "FULL" -> true
                                "LIMITED", "" -> false
                                else ->
                                    throw EncodeException(
                                        ErrorCode.INPUT_FORMAT,
                                        "unsupported X$value; only FULL or LIMITED is supported",
                                    )
                            }
                        else ->
                            throw EncodeException(ErrorCode.INPUT_FORMAT, "unsupported Y4M X extension '$tag'")
                    }
                }
                else -> throw EncodeException(ErrorCode.INPUT_FORMAT, "unknown Y4M header tag: $tag")
            }
        }
        // The -1 defaults make a missing tag fail these checks the same way an invalid one does.
        if (width <= 0) throw EncodeException(ErrorCode.INPUT_FORMAT, "missing or invalid W tag")
        if (height <= 0) throw EncodeException(ErrorCode.INPUT_FORMAT, "missing or invalid H tag")
        if (fpsNumerator <= 0 || fpsDenominator <= 0) {
            throw EncodeException(ErrorCode.INPUT_FORMAT, "missing or invalid F tag")
        }
        if (chroma !in chromaFormats) {
            throw EncodeException(
                ErrorCode.INPUT_FORMAT,
                "unsupported chroma tag C$chroma; only centre-sited 8-bit 4:2:0 (C420jpeg or C420) is implemented",
            )
        }
        if (width % 2 != 0 || height % 2 != 0) {
            throw EncodeException(
                ErrorCode.UNSUPPORTED,
                "odd dimensions ${width}$height are not supported for 4:2:0 H.264",
            )
        }
        // Y4M input has no pixel format, so the flag is false, siting is centre, and the colour
        // range comes from XCOLORRANGE, which is false unless FULL was given.
        val parsed =
            MediaInputFormat(
                width,
                height,
                fpsNumerator,
                fpsDenominator,
                null,
                false,
                "y4m",
                colorRange,
                "center",
            )
        val frameBytes = parsed.frameSizeLong()
        // 32L shl 20 is 33,554,432 bytes, so any frame above 32 MiB is rejected before the encoder
        // is chosen.
        if (frameBytes > 32L shl 20) {
            throw EncodeException(
                ErrorCode.UNSUPPORTED,
                "frame too large: ${width}${height}$frameBytes bytes",
            )
        }
        return parsed
    }
}

/** What the encoder's fourth hook gives back: it is called for its effect, shutting the frame stream. */
typealias EncoderSettings = Any?
