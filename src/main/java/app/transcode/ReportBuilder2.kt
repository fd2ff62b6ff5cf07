/*
 * Builds the JSON report of a frame-extraction run. Separate builders summarise the request, the
 * configured output and what the decoder observed. buildManifest then combines those objects with
 * timing, notes, output location and error state into one object. The key lists give, in order,
 * the keys each builder writes. buildDecoderSummary also appends to the notes array its caller
 * passes in.
 */
package app.transcode

internal object ReportBuilder2 {
    /**
     * Same keys, in the same order, as buildManifest puts; error is always present and is null on
     * success.
     */
    val manifestKeys: List<String> = listOf(
        "outputDir",
        "outputPublished",
        "frameCount",
        "manifestPath",
        "requested",
        "configured",
        "observed",
        "timing",
        "notes",
        "error",
    )

    /**
     * Keys that buildRequestSummary always writes; the mode-specific everySeconds or
     * timestampsSeconds key is not listed.
     */
    val requestKeys: List<String> = listOf(
        "inputPath",
        "mode",
        "startSeconds",
        "endSeconds",
        "maxFrames",
        "width",
        "height",
        "format",
        "quality",
        "overwrite",
    )

    /**
     * Matches the keys of buildOutputSummary one for one.
     */
    val outputKeys: List<String> = listOf(
        "outputWidth",
        "outputHeight",
        "plannedTargets",
        "maxFramesTruncated",
        "format",
        "quality",
        "longSideDefault",
    )

    /**
     * Matches the keys of buildDecoderSummary; hardware, width, height and decoderColorTransfer
     * may be null.
     */
    val decoderKeys: List<String> = listOf(
        "decoderName",
        "hardware",
        "mimeType",
        "width",
        "height",
        "hdr",
        "decoderColorTransfer",
        "sdrRequested",
    )

    /**
     * Builds the per-run projection of frames.json. [errorCode] is null on success.
     */
    fun buildManifest(
        requested: JsonObject,
        configured: JsonObject,
        observed: JsonObject,
        timing: JsonObject,
        notes: JsonArray,
        outDir: String?,
        frameCount: Int,
        outputPublished: Boolean,
        errorCode: String?,
        errorMessage: String?,
    ): JsonObject =
        JsonObject().apply {
            // A null outDir gives a null outputDir and manifestPath; otherwise manifestPath is
            // outDir plus /frames.json, so /out gives /out/frames.json.
            put("outputDir", JsonPrimitive(outDir ?: JsonNull))
            put("outputPublished", JsonPrimitive(outputPublished))
            put("frameCount", JsonPrimitive(frameCount))
            put("manifestPath", JsonPrimitive(outDir?.let { "$it/frames.json" } ?: JsonNull))
            put("requested", requested)
            put("configured", configured)
            put("observed", observed)
            put("timing", timing)
            put("notes", notes)
            // Only errorCode signals failure: a null message becomes an empty string, and origin
            // is always server.
            if (errorCode != null) {
                put("error", JsonObject().apply {
                    put("code", JsonPrimitive(errorCode))
                    put("message", JsonPrimitive(errorMessage.orEmpty()))
                    put("origin", JsonPrimitive("server"))
                })
            } else {
                put("error", JsonNull)
            }
        }

    /**
     * Reports the *configured* output.
     */
    fun buildOutputSummary(
        request: FramesRequest2,
        outputWidth: Int,
        outputHeight: Int,
        plannedTargets: Int,
        maxFramesTruncated: Boolean,
    ): JsonObject =
        JsonObject().apply {
            put("outputWidth", JsonPrimitive(outputWidth))
            put("outputHeight", JsonPrimitive(outputHeight))
            put("plannedTargets", JsonPrimitive(plannedTargets))
            put("maxFramesTruncated", JsonPrimitive(maxFramesTruncated))
            put("format", JsonPrimitive(request.format.wireName))
            put("quality", JsonPrimitive(request.quality))
            // True only when the request set neither width nor height; setting one dimension alone
            // makes it false.
            put("longSideDefault", JsonPrimitive(request.width == null && request.height == null))
        }

    /**
     * Besides returning the summary, appends a note to l for each of hardware and
     * decoderColorTransfer that came back null, so l grows by zero, one or two entries.
     */
    fun buildDecoderSummary(s: ObservedSource, l: JsonArray): JsonObject {
        val decoderColorTransfer = s.decoderColorTransfer
        return JsonObject().apply {
            put("decoderName", JsonPrimitive(s.decoderName))
            put("hardware", JsonPrimitive(s.hardware ?: JsonNull))
            put("mimeType", JsonPrimitive(s.mimeType))
            put("width", JsonPrimitive(s.width ?: JsonNull))
            put("height", JsonPrimitive(s.height ?: JsonNull))
            put("hdr", JsonPrimitive(s.hdr))
            put("decoderColorTransfer", JsonPrimitive(decoderColorTransfer ?: JsonNull))
            put("sdrRequested", JsonPrimitive(s.sdrRequested))
            if (s.hardware == null) {
                l.add("decoder did not report whether it is hardware accelerated")
            }
            if (decoderColorTransfer == null) {
                l.add(
                    "decoder output format did not report KEY_COLOR_TRANSFER"
                )
            }
        }
    }

    fun buildRequestSummary(request: FramesRequest2): JsonObject =
        JsonObject().apply {
            put("inputPath", JsonPrimitive(request.inputPath))
            put("mode", JsonPrimitive(request.mode.wireName))
            // The mode-specific key lands right after mode, before the range and size keys.
            when (request.mode) {
                // KEYFRAMES adds no mode-specific key.
                SeekMode.KEYFRAMES -> Unit

                // An EVERY request must carry everySeconds; a null value throws
                // NullPointerException.
                ExtractionMode.EVERY -> put("everySeconds", JsonPrimitive(request.everySeconds!!))

                SeekMode.AT -> put(
                    "timestampsSeconds",
                    JsonArray().apply {
                        // Requires an AT request to carry its list; if it is null, this
                        // throws NullPointerException.
                        for (seconds in request.timestampsSeconds!!) {
                            add(seconds)
                        }
                    },
                )
            }
            // Absent bounds and sizes are written as JSON null, so these keys are always present.
            put("startSeconds", JsonPrimitive(request.startSeconds ?: JsonNull))
            put("endSeconds", JsonPrimitive(request.endSeconds ?: JsonNull))
            put("maxFrames", JsonPrimitive(request.maxFrames))
            put("width", JsonPrimitive(request.width ?: JsonNull))
            put("height", JsonPrimitive(request.height ?: JsonNull))
            put("format", JsonPrimitive(request.format.wireName))
            put("quality", JsonPrimitive(request.quality))
            put("overwrite", JsonPrimitive(request.overwrite))
        }
}

/** A JSON value of [value]; see [toJsonValue]. */
internal fun JsonPrimitive(value: Any?): JsonValue = toJsonValue(value)
