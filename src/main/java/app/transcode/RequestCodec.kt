/*
 * Turns one request line into a typed MediaRequest and builds the common header for outgoing event
 * messages. parseRequest parses the line with JsonParser, rejects unknown top-level keys, then
 * checks protocolVersion and op. Status, cancel and info return control requests at once. Frames
 * validates its selection mode and image parameters. Encode validates the output, the shared
 * encoder params and then the raw or y4m input. Each get/require helper reads one field and turns
 * a missing value, a wrong type or an out-of-range value into an EncodeException with an
 * ErrorCode. The caller therefore sees whichever check fails first in the order parseRequest runs
 * them, and no state is kept between calls.
 */
package app.transcode

import app.diagnostics.JsonParser

/**
 * Builds event envelopes and parses requests of the JSON job protocol.
 *
 * Every rejection is reported as an [EncodeException] carrying an [ErrorCode].
 */
internal object RequestCodec {
    /**
     * Only top-level keys are listed here; keys inside input, output, params and params.fps are
     * checked by each op branch against its own set.
     */
    val allowedRequestKeys = setOf(
        "protocolVersion", "op", "jobId", "input", "output", "params", "overwrite", "expectFrames",
    )

    /**
     * Common header of every event envelope (protocol v1): `protocolVersion`,
     * `jobId`, `op`, `event`, `seq`, `state`.
     */
    fun buildEnvelope(op: FileOp, jobId: String, event: AccessDecision, seq: Long, state: JobState): JsonObject =
        JsonObject()
            .put("protocolVersion", 1)
            .put("jobId", jobId)
            .put("op", op.wire)
            .put("event", event.wire)
            .put("seq", seq)
            .put("state", state.wire)

    /** A JSON integer that must fit a non-negative Int (profile/level codes). */
    fun requireNonNegativeInt(value: Long, field: String): Int {
        // The bounds are checked on the Long before narrowing, so 3000000000 is rejected rather
        // than wrapping to a negative Int, and 0 is accepted.
        if (value < 0 || value > Int.MAX_VALUE) {
            throw EncodeException(ErrorCode.BAD_REQUEST, "params.$field must be in 0..${Int.MAX_VALUE}, got $value")
        }
        return value.toInt()
    }

    /** A JSON integer dimension that must be in 1..8192. */
    fun requireDimension(value: Long, field: String): Int {
        // Zero and negative values are rejected along with values over 8192. For example, width 0
        // yields "params.width must be in 1..8192, got 0".
        if (value <= 0 || value > 8192) {
            throw EncodeException(
                ErrorCode.BAD_REQUEST,
                "params.$field must be in 1..8192, got $value",
            )
        }
        return value.toInt()
    }

    /** A JSON boolean field; absent means false, a non-boolean rejects with [contextName].field. */
    fun getBooleanParam(obj: JsonObject, key: String, contextName: String): Boolean {
        // Presence is tested on the raw entries map first. An absent key defaults to false, while
        // a key that is present but not a boolean falls to the type check below and is rejected.
        if (!obj.entries.containsKey(key)) return false
        val node = obj[key] as? JsonBoolean
        return node?.value ?: throw EncodeException(ErrorCode.BAD_REQUEST, "$contextName.$key must be a boolean")
    }

    /** A JSON number field as Double (for frames); absent is null. */
    fun getNumberParam(obj: JsonObject, key: String): Double? {
        if (!obj.entries.containsKey(key)) return null
        val node = obj[key] as? JsonNumber
        // A decimal form is used when present; otherwise an integral form is widened, so
        // "everySeconds": 2 yields 2.0. Any other node type rejects.
        val value: Double = node?.decimal ?: node?.integral?.toDouble()
            ?: throw EncodeException(ErrorCode.BAD_REQUEST, "params.$key must be a number")
        // NaN and infinities are refused here, so the later range comparisons in parseRequest only
        // see ordinary numbers.
        if (!value.isFinite()) {
            throw EncodeException(ErrorCode.BAD_REQUEST, "params.$key must be finite, got $value")
        }
        return value
    }

    /** A JSON integer field as Long; absent is null, a non-integer rejects with [contextName].field. */
    fun getIntegerParam(obj: JsonObject, key: String, contextName: String): Long? {
        if (!obj.entries.containsKey(key)) return null
        val node = obj[key] as? JsonNumber
        // Only an integral form is accepted, so a maxFrames of 2.5 rejects here instead of being
        // truncated.
        return node?.integral ?: throw EncodeException(ErrorCode.BAD_REQUEST, "$contextName.$key must be an integer")
    }

    /**
     * Parse one request line into a typed operation. Malformed JSON and missing
     * or mistyped fields are `BAD_REQUEST`; an unsupported container, framing,
     * image format or oversized frame is `UNSUPPORTED`; an input mode other than
     * `raw`/`y4m` or an unknown pixel format is `INPUT_FORMAT`.
     */
    fun parseRequest(line: String): MediaRequest {
        // Any ProcessingException raised while parsing, including the trailing-content one thrown
        // below, becomes a BAD_REQUEST with the parser message appended.
        val root = try {
            val parser = JsonParser(line, 1)
            val value = parser.readValue(0)
            // After the first value, whitespace is skipped; anything left means the line held more
            // than one value, so {"op":"info"} x is rejected.
            parser.skipSpaces()
            if (!parser.end) {
                throw ProcessingException("trailing content after JSON value at offset ${parser.i}")
            }
            value
        } catch (e: ProcessingException) {
            throw EncodeException(ErrorCode.BAD_REQUEST, "invalid JSON: ${e.message}")
        }
        if (root !is JsonObject) {
            throw EncodeException(ErrorCode.BAD_REQUEST, "request must be a JSON object")
        }
        // Unknown top-level keys are rejected before any field is read, so a misspelled key is
        // reported even when required fields are also missing.
        checkKnownFields(root, allowedRequestKeys, "request")

        // A null from getIntegral is reported as a missing version, and any value other than 1 is
        // reported as unsupported.
        val version = root.getIntegral("protocolVersion")
            ?: throw EncodeException(ErrorCode.BAD_REQUEST, "missing protocolVersion")
        if (version != 1L) {
            throw EncodeException(ErrorCode.BAD_REQUEST, "unsupported protocolVersion $version (expected 1)")
        }

        val opName = root.getString("op") ?: throw EncodeException(ErrorCode.BAD_REQUEST, "missing op")
        val op = FileOps.findByName(opName)
            ?: throw EncodeException(ErrorCode.BAD_REQUEST, "unknown op '$opName'")
        // A missing jobId becomes the empty string, so the isBlank checks treat absent, empty and
        // whitespace-only ids alike.
        val jobId = root.getString("jobId") ?: ""

        // Every branch except ENCODE returns, so only ENCODE reaches the parsing after this when.
        when (op) {
            FileOp.ENCODE -> {} // job-specific parsing below
            FileOp.FRAMES -> {
                if (jobId.isBlank()) throw EncodeException(ErrorCode.BAD_REQUEST, "frames requires a jobId")
                val input = root.getObject("input") ?: throw EncodeException(ErrorCode.BAD_REQUEST, "frames requires input")
                // Each nested object has its own allowed set: input may hold only path, and output
                // may hold only dir.
                checkKnownFields(input, setOf("path"), "input")
                val inputPath = input.getString("path") ?: throw EncodeException(ErrorCode.BAD_REQUEST, "input.path is required")
                val output = root.getObject("output") ?: throw EncodeException(ErrorCode.BAD_REQUEST, "frames requires output")
                checkKnownFields(output, setOf("dir"), "output")
                val outputDir = output.getString("dir") ?: throw EncodeException(ErrorCode.BAD_REQUEST, "output.dir is required")
                // A missing params object is replaced by an empty one, so the helpers see absent
                // keys and apply their defaults; the request then fails the exactly-one selection
                // rule.
                val params = root.getObject("params") ?: JsonObject()
                checkKnownFields(
                    params,
                    setOf(
                        "keyframes", "everySeconds", "timestampsSeconds", "startSeconds",
                        "endSeconds", "maxFrames", "width", "height", "format", "quality",
                    ),
                    "params",
                )

                // A keyframes value of false counts as not chosen, so "keyframes": false with no
                // other selection still fails the exactly-one rule.
                val keyframes = getBooleanParam(params, "keyframes", "params")
                val everySeconds = getNumberParam(params, "everySeconds")
                val timestampsSeconds: List<Double>? = if (!params.entries.containsKey("timestampsSeconds")) {
                    null
                } else {
                    val arrayNode = params["timestampsSeconds"] as? JsonArray
                        ?: throw EncodeException(ErrorCode.BAD_REQUEST, "params.timestampsSeconds must be an array")
                    // Each element is checked the way getNumberParam checks a field, but its index
                    // goes into the message, so [1, "x"] rejects naming timestampsSeconds[1].
                    arrayNode.items.mapIndexed { index, item ->
                        val node = item as? JsonNumber
                        val value: Double = node?.decimal ?: node?.integral?.toDouble()
                            ?: throw EncodeException(
                                ErrorCode.BAD_REQUEST,
                                "params.timestampsSeconds[$index] must be a number",
                            )
                        if (!value.isFinite()) throw EncodeException(
                            ErrorCode.BAD_REQUEST,
                            "params.timestampsSeconds[$index] must be finite, got $value",
                        )
                        value
                    }
                }

                // Collects the names of the chosen selection modes, of which exactly one must be
                // present. For example, keyframes true plus everySeconds 5 gives two names and
                // rejects with "keyframes and everySeconds".
                val selections = listOfNotNull(
                    "keyframes".takeIf { keyframes },
                    "everySeconds".takeIf { everySeconds != null },
                    "timestampsSeconds".takeIf { timestampsSeconds != null },
                )
                if (selections.isEmpty()) {
                    throw EncodeException(
                        ErrorCode.BAD_REQUEST,
                        "frames requires exactly one of keyframes, everySeconds, timestampsSeconds",
                    )
                }
                if (selections.size > 1) {
                    throw EncodeException(
                        ErrorCode.BAD_REQUEST,
                        "frames selection flags are mutually exclusive, got ${selections.joinToString(" and ")}",
                    )
                }
                // The interval excludes 0 and includes 3600.0, so 0.5 passes and 0 fails.
                if (everySeconds != null) {
                    if (everySeconds <= 0 || everySeconds > 3600.0) {
                        throw EncodeException(
                            ErrorCode.BAD_REQUEST,
                            "params.everySeconds must be in (0, 3600.0], got $everySeconds",
                        )
                    }
                }
                if (timestampsSeconds != null) {
                    // An empty array still counts as the chosen mode, so it passes the selection
                    // check and is rejected here instead.
                    if (timestampsSeconds.isEmpty()) {
                        throw EncodeException(
                            ErrorCode.BAD_REQUEST,
                            "params.timestampsSeconds must not be empty",
                        )
                    }
                    // Each entry must lie in [0, 360000.0], and a single out-of-range entry
                    // rejects the whole request.
                    timestampsSeconds.forEach { v ->
                        if (!v.isFinite() || v < 0 || v > 360000.0) {
                            throw EncodeException(
                                ErrorCode.BAD_REQUEST,
                                "params.timestampsSeconds entries must be in [0, 360000.0], got $v",
                            )
                        }
                    }
                }

                val startSeconds = getNumberParam(params, "startSeconds")
                val endSeconds = getNumberParam(params, "endSeconds")
                // Either bound may be given alone. When both are given, equal values pass, so
                // start 10 with end 10 is accepted while end 9 is rejected.
                if (startSeconds != null && startSeconds < 0) {
                    throw EncodeException(ErrorCode.BAD_REQUEST, "params.startSeconds must be >= 0, got $startSeconds")
                }
                if (endSeconds != null && endSeconds < 0) {
                    throw EncodeException(ErrorCode.BAD_REQUEST, "params.endSeconds must be >= 0, got $endSeconds")
                }
                if (startSeconds != null && endSeconds != null && endSeconds < startSeconds) {
                    throw EncodeException(
                        ErrorCode.BAD_REQUEST,
                        "params.endSeconds ($endSeconds) must not be below startSeconds ($startSeconds)",
                    )
                }

                // An absent maxFrames defaults to 2000; a given value must be in 1..10000 and is
                // narrowed only after the range check.
                val maxFrames = getIntegerParam(params, "maxFrames", "params")?.let { v ->
                    if (v <= 0 || v > 10000) {
                        throw EncodeException(
                            ErrorCode.BAD_REQUEST,
                            "params.maxFrames must be in 1..10000, got $v",
                        )
                    }
                    v.toInt()
                } ?: 2000

                // Width and height are optional and independent of each other, and each one that
                // is given goes through requireDimension.
                val width = getIntegerParam(params, "width", "params")?.let { requireDimension(it, "width") }
                val height = getIntegerParam(params, "height", "params")?.let { requireDimension(it, "height") }

                val formatWire = params.getString("format")
                // A format string that matches an ImageFormat wire name is used. A present key
                // that matches nothing reaches the throw as UNSUPPORTED, and an absent key
                // defaults to JPEG.
                val format: ImageFormat = if (formatWire != null) {
                    ImageFormat.values().firstOrNull { it.wire == formatWire }
                } else {
                    null
                } ?: if (params.entries.containsKey("format")) {
                    throw EncodeException(
                        ErrorCode.UNSUPPORTED,
                        "unsupported params.format '${params.getString("format")}' (expected jpg or png)",
                    )
                } else {
                    ImageFormat.JPEG
                }

                // An absent quality defaults to 85; a given value must be in 1..100 inclusive.
                val quality = getIntegerParam(params, "quality", "params")?.let { v ->
                    if (v < 1 || v > 100) {
                        throw EncodeException(ErrorCode.BAD_REQUEST, "params.quality must be in 1..100, got $v")
                    }
                    v.toInt()
                } ?: 85

                // Start and end bounds apply only to the keyframes and everySeconds modes. These
                // checks run after format and quality, so an error in those fields is reported
                // first.
                if (timestampsSeconds != null && startSeconds != null) {
                    throw EncodeException(
                        ErrorCode.BAD_REQUEST,
                        "params.startSeconds is only valid with keyframes or everySeconds, not timestampsSeconds",
                    )
                }
                if (timestampsSeconds != null && endSeconds != null) {
                    throw EncodeException(
                        ErrorCode.BAD_REQUEST,
                        "params.endSeconds is only valid with keyframes or everySeconds, not timestampsSeconds",
                    )
                }

                // overwrite is a top-level key, so it is read from root with the context
                // "request".
                val overwrite = getBooleanParam(root, "overwrite", "request")

                return FramesRequest(
                    FramesRequest2(
                        jobId = jobId,
                        inputPath = inputPath,
                        outDirPath = outputDir,
                        keyframes = keyframes,
                        everySeconds = everySeconds,
                        timestampsSeconds = timestampsSeconds,
                        startSeconds = startSeconds,
                        endSeconds = endSeconds,
                        maxFrames = maxFrames,
                        width = width,
                        height = height,
                        format = format,
                        quality = quality,
                        overwrite = overwrite,
                    ),
                )
            }
            FileOp.STATUS -> {
                if (jobId.isBlank()) throw EncodeException(ErrorCode.BAD_REQUEST, "status requires a jobId")
                return ControlRequest(StatusJob(jobId))
            }
            FileOp.CANCEL -> {
                if (jobId.isBlank()) throw EncodeException(ErrorCode.BAD_REQUEST, "cancel requires a jobId")
                return ControlRequest(CancelJob(jobId))
            }
            // Info needs no jobId and passes on whatever id was given, which may be empty.
            FileOp.INFO -> return ControlRequest(InfoJob(jobId))
        }

        // op == ENCODE
        if (jobId.isBlank()) throw EncodeException(ErrorCode.BAD_REQUEST, "encode requires a jobId")

        // Output is checked before params and input, so a bad output is the error reported even
        // when the input is also wrong.
        val output = root.getObject("output") ?: throw EncodeException(ErrorCode.BAD_REQUEST, "encode requires output")
        checkKnownFields(output, setOf("path", "container"), "output")
        // The container defaults to mp4 when omitted, and any other container is UNSUPPORTED. A
        // path not ending in .mp4 is BAD_REQUEST instead.
        val container = output.getString("container") ?: "mp4"
        if (container != "mp4") {
            throw EncodeException(
                ErrorCode.UNSUPPORTED,
                "unsupported container '$container'; only mp4 is produced",
            )
        }
        val outputPath = output.getString("path") ?: throw EncodeException(ErrorCode.BAD_REQUEST, "output.path is required")
        // The suffix test is case-insensitive because of lowercase, so "clip.MP4" passes.
        if (!outputPath.lowercase().endsWith(".mp4")) {
            throw EncodeException(
                ErrorCode.BAD_REQUEST,
                "output.path must end in .mp4 (only MP4 is produced), got '$outputPath'",
            )
        }

        val params = root.getObject("params")
        // params may be absent here; checkKnownFields lets a null object pass, and each field
        // below then takes its default.
        checkKnownFields(params, setOf("fps", "bitrateBps", "gopSeconds", "profile", "level"), "params")
        // The bitrate is 10000000 when either the params object or the key is absent.
        val bitrate = params?.let { getIntegerParam(it, "bitrateBps", "params") }
            ?: 10000000L
        // The range check runs only when the key was given, so the default is never tested. Zero,
        // negatives and values above 1000000000 are rejected.
        if (params != null && params.entries.containsKey("bitrateBps")) {
            if (bitrate <= 0) throw EncodeException(ErrorCode.BAD_REQUEST, "bitrateBps must be positive")
            if (bitrate > 1000000000L) {
                throw EncodeException(
                    ErrorCode.BAD_REQUEST,
                    "bitrateBps must not exceed 1000000000, got $bitrate",
                )
            }
        }
        // gopSeconds is 1 when params is missing or the key is absent; a given value must be in
        // 1..600.
        val gopSeconds = if (params != null) {
            getIntegerParam(params, "gopSeconds", "params")?.let { v ->
                if (v <= 0) throw EncodeException(ErrorCode.BAD_REQUEST, "gopSeconds must be positive")
                if (v > 600) {
                    throw EncodeException(
                        ErrorCode.BAD_REQUEST,
                        "gopSeconds must not exceed 600, got $v",
                    )
                }
                v.toInt()
            } ?: 1
        } else {
            1
        }
        // Profile and level default to 0 and only need to fit a non-negative Int, so profile 77
        // passes and -1 rejects.
        val profile = (if (params != null) getIntegerParam(params, "profile", "params") else null)
            ?.let { requireNonNegativeInt(it, "profile") } ?: 0
        val level = (if (params != null) getIntegerParam(params, "level", "params") else null)
            ?.let { requireNonNegativeInt(it, "level") } ?: 0
        val overwrite = getBooleanParam(root, "overwrite", "request")
        // expectFrames is read before the input mode is known, so a non-integer value rejects even
        // for y4m. A valid positive value is refused later in the y4m branch.
        val expectFrames = getIntegerParam(root, "expectFrames", "request")
        if (expectFrames != null && expectFrames <= 0) {
            throw EncodeException(ErrorCode.BAD_REQUEST, "expectFrames must be a positive integer, got $expectFrames")
        }

        val input = root.getObject("input") ?: throw EncodeException(ErrorCode.BAD_REQUEST, "encode requires input")
        // The mode is required and selects the input shape; any value other than raw or y4m is
        // INPUT_FORMAT.
        when (val mode = input.getString("mode") ?: throw EncodeException(ErrorCode.BAD_REQUEST, "input.mode is required")) {
            "raw" -> {
                // Raw input allows only these five keys, and each of framing, pixelFormat, width
                // and height is required.
                checkKnownFields(input, setOf("mode", "pixelFormat", "width", "height", "framing"), "input")
                val framing = input.getString("framing")
                    ?: throw EncodeException(ErrorCode.BAD_REQUEST, "input.framing is required (expected tag-length)")
                if (framing != "tag-length") {
                    throw EncodeException(
                        ErrorCode.UNSUPPORTED,
                        "unsupported input.framing '$framing' (expected tag-length)",
                    )
                }
                val pixelWire = input.getString("pixelFormat")
                    ?: throw EncodeException(ErrorCode.BAD_REQUEST, "input.pixelFormat is required")
                // An unknown pixel format is reported as INPUT_FORMAT, unlike the BAD_REQUEST used
                // when pixelFormat is missing.
                val pixelFormat = PixelFormat.values().firstOrNull { it.wire == pixelWire }
                    ?: throw EncodeException(
                        ErrorCode.INPUT_FORMAT,
                        "unsupported pixelFormat '$pixelWire' (expected rgb24 or rgba)",
                    )
                val width = requirePositiveInt(input, "width", "input")
                val height = requirePositiveInt(input, "height", "input")
                // A dimension over 8192 is UNSUPPORTED here, whereas the frames branch reports the
                // same limit as BAD_REQUEST through requireDimension.
                if (width > 8192 || height > 8192) {
                    throw EncodeException(
                        ErrorCode.UNSUPPORTED,
                        "dimensions ${width}x$height exceed the maximum 8192",
                    )
                }
                val bpp = pixelFormat.bytesPerPixel
                // Sizes are computed in Long, so the product cannot overflow an Int before it is
                // compared with the limits.
                val totalPixels = width.toLong() * height.toLong()
                val frameBytes = bpp.toLong() * totalPixels
                if (totalPixels > Int.MAX_VALUE || frameBytes > 134217728L) {
                    throw EncodeException(
                        ErrorCode.UNSUPPORTED,
                        "frame size overflow for ${width}x$height (bpp=$bpp)",
                    )
                }
                val maxFrameBytes = 32L * 1024 * 1024 // 32 MiB
                // For example, with 4 bytes per pixel, 1920x1080 gives 8294400 bytes and passes,
                // while 4096x4096 gives 67108864 bytes, which exceeds 33554432, and is rejected.
                if (frameBytes > maxFrameBytes) {
                    throw EncodeException(
                        ErrorCode.UNSUPPORTED,
                        "frame too large: ${width}x$height is $frameBytes bytes",
                    )
                }
                // Raw frames carry no timing of their own, so params.fps is required; a missing
                // params object also fails here.
                val fps = params?.getObject("fps")
                    ?: throw EncodeException(ErrorCode.BAD_REQUEST, "raw input requires params.fps")
                checkKnownFields(fps, setOf("num", "den"), "params.fps")
                // Both parts must be positive integers no larger than 1000000, so 30000/1001
                // passes while 0/1 fails inside requirePositiveInt.
                val num = requirePositiveInt(fps, "num", "params.fps")
                val den = requirePositiveInt(fps, "den", "params.fps")
                if (num > 1000000 || den > 1000000) {
                    throw EncodeException(
                        ErrorCode.BAD_REQUEST,
                        "fps num/den must not exceed 1000000/1000000",
                    )
                }
                // The raw job carries the validated geometry, frame rate and encoder settings, and
                // expectFrames stays null when it was not given.
                return EncodeRequest(
                    RawJob(
                        jobId = jobId,
                        outputPath = outputPath,
                        pixelFormat = pixelFormat,
                        width = width,
                        height = height,
                        fpsNumerator = num,
                        fpsDenominator = den,
                        bitrateBps = bitrate,
                        gopSeconds = gopSeconds,
                        profile = profile,
                        level = level,
                        overwrite = overwrite,
                        expectFrames = expectFrames,
                    ),
                )
            }
            "y4m" -> {
                checkKnownFields(input, setOf("mode", "path"), "input")
                val inputPath = input.getString("path")
                    ?: throw EncodeException(ErrorCode.BAD_REQUEST, "input.path is required")
                // A y4m input supplies its own frame rate, so params.fps is refused here even
                // though the params allowed set lists it.
                if (params != null && params.entries.containsKey("fps")) {
                    throw EncodeException(
                        ErrorCode.BAD_REQUEST,
                        "y4m input carries its own frame rate; params.fps must be omitted",
                    )
                }
                if (expectFrames != null) {
                    throw EncodeException(ErrorCode.BAD_REQUEST, "expectFrames is only valid for raw input")
                }
                // Y4mJob takes positional arguments, so their order here must match its
                // constructor: jobId, input path, output path, bitrate, gopSeconds, profile,
                // level, overwrite.
                return EncodeRequest(Y4mJob(jobId, inputPath, outputPath, bitrate, gopSeconds, profile, level, overwrite))
            }
            else -> throw EncodeException(ErrorCode.INPUT_FORMAT, "unsupported input.mode '$mode' (expected raw or y4m)")
        }
    }

    /**
     * The key must be present and hold an integer in 1..Int.MAX_VALUE. Zero, negatives and values
     * over Int.MAX_VALUE all report "must be positive", and parent supplies the message prefix,
     * such as "params.fps".
     */
    fun requirePositiveInt(obj: JsonObject, key: String, parent: String): Int {
        if (!obj.entries.containsKey(key)) throw EncodeException(ErrorCode.BAD_REQUEST, "$parent.$key is required")
        val node = obj[key] as? JsonNumber
        val integral = node?.integral
            ?: throw EncodeException(ErrorCode.BAD_REQUEST, "$parent.$key must be an integer")
        if (integral <= 0 || integral > Int.MAX_VALUE) {
            throw EncodeException(ErrorCode.BAD_REQUEST, "$parent.$key must be positive")
        }
        return integral.toInt()
    }

    // Rejects any key of obj outside allowed; a null object passes.
    fun checkKnownFields(obj: JsonObject?, allowed: Set<String>, context: String) {
        // Only the first unknown key found is reported. For example, {"path":"a","fmt":"b"}
        // checked against {path} fails with "unknown field 'input.fmt'".
        obj ?: return
        obj.entries.keys.firstOrNull { it !in allowed }?.let { bad ->
            throw EncodeException(ErrorCode.BAD_REQUEST, "unknown field '$context.$bad'")
        }
    }
}
