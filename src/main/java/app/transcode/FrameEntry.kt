package app.transcode

/**
 * One frame as recorded in `frames.json`. `ptsMs` is the presentation time in milliseconds.
 * `keyframe` flags a key frame. `width`/`height` are recorded per frame.
 */
data class FrameEntry(val index: Int, val ptsMs: Long, val file: String, val keyframe: Boolean, val width: Int, val height: Int)
