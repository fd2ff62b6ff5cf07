package app.bridge

import io.flutter.plugin.common.MethodChannel
import app.phoneuse.ConversationEntry
import app.phoneuse.PhoneReturnCoordinator
import app.runtime.RuntimeSupport
import app.runtime.SwitchCallback

/**
 * Kind 0 posts an app-update install event to the main thread. Kind 1 forwards
 * a conversation entry as a `phoneUseContinueRequested` call and returns whether
 * the call went through without throwing.
 */
internal class EventForwarder private constructor(
  private val kind: Int,
  private val channel: MethodChannel,
) : (Any?) -> Any? {
  /**
   * contextUse is not stored; only the channel is kept.
   */
  constructor(contextUse: PhoneReturnCoordinator, channel: MethodChannel) : this(1, channel)
  constructor(channel: MethodChannel) : this(0, channel)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(payload: Any?): Any? {
    when (kind) {
      0 -> {
        RuntimeSupport.postToMain("app_update_install_push",
          SwitchCallback(10, channel, payload as Map<String, Any?>))
        return Unit
      }
      else -> {
        val entry = payload as ConversationEntry
        val outcome = runCatching {
          val conversationId = entry.conversationId
          val entryId = entry.id
          // No result callback is passed, so success here only means invokeMethod did not throw,
          // not that the other side handled the call.
          channel.invokeMethod("phoneUseContinueRequested",
            mapOf("conversationId" to conversationId, "continueId" to entryId), null)
        }
        // Returns true or false, never Unit as kind 0 does.
        return outcome.isSuccess
      }
    }
  }
}
