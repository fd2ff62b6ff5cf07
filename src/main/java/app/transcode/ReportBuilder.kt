/*
 * Builds the JSON objects that make up a job report. buildResult wraps the requested, configured,
 * observed and timing objects, made elsewhere, together with frame counts and output details.
 * buildRequested describes the encoder settings chosen, buildObserved what the encoder reported
 * back, and buildInput the source. The key lists name what each builder writes: resultKeys for
 * buildResult, configuredKeys for buildRequested, observedKeys for buildObserved, and inputKeys or
 * y4mInputKeys for buildInput. buildObserved also appends to the caller's notes array, so it must
 * run before that array is serialized.
 */
package app.transcode

internal object ReportBuilder {
    /**
     * Names buildResult writes; all of them are always present, with error as JSON null when there
     * is none.
     */
    val resultKeys: List<String> = listOf(
        "outputPath",
        "outputPublished",
        "outputBytes",
        "framesRead",
        "framesSubmitted",
        "framesEncoded",
        "requested",
        "configured",
        "observed",
        "timing",
        "notes",
        "error",
    )

    /**
     * Names buildInput writes for every input mode.
     */
    val inputKeys: List<String> = listOf(
        "width",
        "height",
        "fpsNumerator",
        "fpsDenominator",
        "bitrateBps",
        "gopSeconds",
        "profile",
        "level",
        "pixelFormat",
        "inputMode",
    )

    // Input keys including the fields only emitted for y4m input.
    val y4mInputKeys: List<String> = inputKeys + listOf(
        "inputColorRange",
        "chromaSiting",
    )

    /**
     * Names buildRequested writes; it always emits all of them and writes null for unset profile,
     * level and maxBFrames.
     */
    val configuredKeys: List<String> = listOf(
        "bitrateBps",
        "frameRate",
        "gopSeconds",
        "bitrateMode",
        "profile",
        "level",
        "requestedLevel",
        "maxBFrames",
        "requestedBitrateBps",
        "colorFormat",
        "colorRange",
        "colorStandard",
        "colorTransfer",
    )

    /**
     * Names buildObserved writes; measuredBitrateBps comes from the caller rather than from
     * ObservedFormat.
     */
    val observedKeys: List<String> = listOf(
        "encoderName",
        "hardware",
        "backend",
        "width",
        "height",
        "averageBitrateBps",
        "measuredBitrateBps",
        "profile",
        "level",
        "bitrateMode",
        "colorFormat",
        "colorRange",
        "colorStandard",
        "colorTransfer",
    )

    fun buildResult(
        requested: JsonObject,
        configured: JsonObject,
        observed: JsonObject,
        timing: JsonObject,
        notes: JsonArray,
        framesRead: Long,
        framesSubmitted: Long,
        framesEncoded: Long,
        outputPath: String?,
        outputPublished: Boolean,
        outputBytes: Long,
        error: JsonObject?,
    ): JsonObject = JsonObject().apply {
        put("outputPath", outputPath.toJsonValue())
        put("outputPublished", outputPublished.toJsonValue())
        put("outputBytes", outputBytes.toJsonValue())
        put("framesRead", framesRead.toJsonValue())
        put("framesSubmitted", framesSubmitted.toJsonValue())
        put("framesEncoded", framesEncoded.toJsonValue())
        put("requested", requested)
        put("configured", configured)
        put("observed", observed)
        put("timing", timing)
        put("notes", notes)
        // Writing JsonNull keeps the error key present even on success.
        put("error", error ?: JsonNull)
    }

    /**
     * level is the value chosen for the encoder and requestedLevel is the request's own, so a
     * report shows both; for example, a request level of 0 with a chosen level of 512 gives
     * requestedLevel null and level 512.
     */
    fun buildRequested(
        input: MediaInputFormat,
        request: MediaRequest,
        frameRate: Int,
        maxBFrames: Int?,
        bitrateBps: Long,
        bitrateMode: String,
        level: Int,
    ): JsonObject = JsonObject().apply {
        put("bitrateBps", bitrateBps.toJsonValue())
        put("frameRate", frameRate.toJsonValue())
        put("gopSeconds", request.gopSeconds.toJsonValue())
        put("bitrateMode", bitrateMode.toJsonValue())
        // A profile or level of 0 means unset and is written as null rather than 0.
        put("profile", if (request.profile != 0) request.profile.toJsonValue() else JsonNull)
        put("level", if (level != 0) level.toJsonValue() else JsonNull)
        put("requestedLevel", if (request.level != 0) request.level.toJsonValue() else JsonNull)
        put("maxBFrames", maxBFrames?.toJsonValue() ?: JsonNull)
        put("requestedBitrateBps", request.bitrateBps.toJsonValue())
        // The four colour fields are constant strings, the same for every job, and are not taken
        // from the request.
        put("colorFormat", "COLOR_FormatSurface".toJsonValue())
        put("colorRange", "limited".toJsonValue())
        put("colorStandard", "bt709".toJsonValue())
        put("colorTransfer", "sdr-video".toJsonValue())
    }

    fun buildObserved(
        format: ObservedFormat,
        notes: JsonArray,
        measuredBitrateBps: Int?,
    ): JsonObject = JsonObject().apply {
        put("encoderName", format.encoderName.toJsonValue())
        put("hardware", format.hardware?.toJsonValue() ?: JsonNull)
        put("backend", "mediacodec-surface".toJsonValue())
        put("width", format.width?.toJsonValue() ?: JsonNull)
        put("height", format.height?.toJsonValue() ?: JsonNull)
        put("averageBitrateBps", format.averageBitrateBps?.toJsonValue() ?: JsonNull)
        put("measuredBitrateBps", measuredBitrateBps?.toJsonValue() ?: JsonNull)
        put("profile", format.profile?.toJsonValue() ?: JsonNull)
        put("level", format.level?.toJsonValue() ?: JsonNull)
        put("bitrateMode", format.bitrateMode?.toJsonValue() ?: JsonNull)
        put("colorFormat", format.colorFormat?.toJsonValue() ?: JsonNull)
        put("colorRange", format.colorRange?.toJsonValue() ?: JsonNull)
        put("colorStandard", format.colorStandard?.toJsonValue() ?: JsonNull)
        put("colorTransfer", format.colorTransfer?.toJsonValue() ?: JsonNull)
        // A missing colour range, colour standard or profile each adds a note to the caller's
        // array, while other missing fields are only written as null; calling this twice with the
        // same array adds the notes twice.
        if (format.colorRange == null) {
            notes += "encoder output format did not report KEY_COLOR_RANGE"
        }
        if (format.colorStandard == null) {
            notes += "encoder output format did not report KEY_COLOR_STANDARD"
        }
        if (format.profile == null) {
            notes += "encoder output format did not report KEY_PROFILE"
        }
    }

    fun buildInput(
        input: MediaInputFormat,
        request: MediaRequest,
    ): JsonObject = JsonObject().apply {
        // y4m input adds inputColorRange and chromaSiting; other modes leave these keys out
        // entirely rather than writing null.
        val isY4m = input.mode == "y4m"
        put("width", input.width.toJsonValue())
        put("height", input.height.toJsonValue())
        put("fpsNumerator", input.fpsNumerator.toJsonValue())
        put("fpsDenominator", input.fpsDenominator.toJsonValue())
        // This bitrate is the request's own, not the chosen value passed to buildRequested.
        put("bitrateBps", request.bitrateBps.toJsonValue())
        put("gopSeconds", request.gopSeconds.toJsonValue())
        put("profile", if (request.profile != 0) request.profile.toJsonValue() else JsonNull)
        put("level", if (request.level != 0) request.level.toJsonValue() else JsonNull)
        put("pixelFormat", input.pixelLayout?.name.toJsonValue())
        put("inputMode", input.mode.toJsonValue())
        if (isY4m) {
            // Only an explicit true gives "full"; both false and null report "limited".
            put("inputColorRange", (if (input.colorRangeFull == true) "full" else "limited").toJsonValue())
            put("chromaSiting", input.chromaSiting.toJsonValue())
        }
    }
}
