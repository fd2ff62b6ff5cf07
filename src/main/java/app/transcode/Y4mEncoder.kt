package app.transcode

import java.io.IOException
import java.io.InputStream
import java.util.Locale

class Y4mEncoder(
    val policy: FrameOutputManager,
    val frameInput: InputStream,
    val source: MediaRequest,
    val encoderSettingsSupplier: () -> EncoderSettings,
) {
    val monotonicClock: () -> Long = { System.nanoTime() }
    val wallClock: () -> Long = { System.currentTimeMillis() }
    val completionLock = Any()

    @Volatile var stopped = false
    @Volatile var finished = false
    var pendingResponse: (Any?) -> Unit = {}

    val startNanos = System.nanoTime()
    val startWallMillis: Long = wallClock()

    fun stats(): JsonObject {
        val now = System.nanoTime()
        return JsonObject().apply {
            val wallMillis = (now - startNanos) / 1_000_000
            put("wallMs", toJsonValue(wallMillis))
            put("totalMs", toJsonValue(wallMillis))
        }
    }

    /** Adds a note when the measured bitrate is unavailable or far from the requested one. */
    fun reportBitrate(issues: IssueList, measured: Int?) {
        val target = source.bitrateBps
        if (measured == null) {
            issues.add("measured bitrate unavailable")
            return
        }
        val ratio = measured.toDouble() / target
        val pct = "%.1f".format(ratio * 100)
        val base = "measured bitrate $measured bit/s is $pct% of the requested $target; "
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
        if (request is RawJob) {
            val fmt = request.pixelFormat
            if (request.width % 2 != 0 || request.height % 2 != 0) {
                throw EncodeException(
                    ErrorCode.UNSUPPORTED,
                    "odd dimensions ${request.width}x${request.height} are not supported for 4:2:0 H.264",
                )
            }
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
        if (request !is Y4mJob) throw NoWhenBranchMatchedException()
        val chromaFormats = ParamParser.chromaFormats
        // Header line: bytes up to the first newline, at most 1024 of them.
        val headerBytes = ArrayList<Byte>(64)
        var headerText: String?
        while (true) {
            val read =
                try {
                    frameInput.read()
                } catch (e: IOException) {
                    throw EncodeException(ErrorCode.IO, "reading Y4M header: ${e.message}")
                }
            if (read == -1) {
                headerText = if (headerBytes.isEmpty()) null else String(headerBytes.toByteArray(), Charsets.UTF_8)
                break
            }
            if (read == '\n'.code) {
                headerText = String(headerBytes.toByteArray(), Charsets.UTF_8)
                break
            }
            headerBytes.add(read.toByte())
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

        for (tag in headerLine.substring(9).trim().split(*charArrayOf(' '))) {
            if (tag.isEmpty()) continue
            val value = tag.substring(1)
            when (tag[0]) {
                'W' -> width = ParamParser.parsePositiveInt(value, "W")
                'H' -> height = ParamParser.parsePositiveInt(value, "H")
                'F' -> {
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
                "odd dimensions ${width}x$height are not supported for 4:2:0 H.264",
            )
        }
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
        if (frameBytes > 32L shl 20) {
            throw EncodeException(
                ErrorCode.UNSUPPORTED,
                "frame too large: ${width}x$height is $frameBytes bytes",
            )
        }
        return parsed
    }
}
