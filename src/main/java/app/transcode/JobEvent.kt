package app.transcode

/**
 * An event of a media job as its listeners receive it: [JobAccepted], [Progress],
 * [FramesProgress] or [Terminal].
 */
sealed class JobEvent
