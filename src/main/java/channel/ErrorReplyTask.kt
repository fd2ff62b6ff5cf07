package channel

import io.flutter.plugin.common.MethodChannel

/**
 * Answers a channel call with an error on the main thread (ApsLocator.reportFailure posts it):
 * kind 1 replies [code] with the failure's message.
 */
class ErrorReplyTask(
    private val result: MethodChannel.Result,
    private val code: String?,
    private val error: Throwable,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        result.error(code, error.message, null)
        return Unit
    }
}
