package app.transcode

/**
 * The frame-source hooks a frames job is submitted with. A frames job reads its input file itself,
 * so there is no client stream: kind 12, the hook that shuts the frame stream, has nothing to
 * shut, and kind 13, the check that the client sent its whole input, always holds.
 */
internal class BusyChecker(private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        12 -> Unit
        else -> true
    }
}
