/*
 * Posts a handoff notice for a payment, login, verification or captcha step to a conversation. The
 * chosen conversation and the coordinator's state produce an alert identity. That identity
 * replaces the pending question before the registry store posts the text, and a NOT_POSTED result
 * undoes the replacement.
 */
package app.phoneuse

import app.pairing.PairingKeyFactory
import app.phoneuse3.PendingQuestion
import app.phoneuse3.PhoneUseAlertIdentity
import app.runtime.LocaleContextWrapper
import app.task.PostResult
import com.bririlor.bririlor.R
import diagnostics.ConversationIds

class HandoffNotifier(
    val owner: PhoneUseRepository,
) {
    /**
     * Returns true once posted. Returns false when no conversation, identity or text is found, or
     * when the store reports NOT_POSTED.
     */
    fun postHandoffNotice(reason: String, message: String?, target: String?): Boolean {
        val owner = owner
        val coordinator = owner.returnCoordinator
        var resolve = ConversationIds.normalize(target)
        // An explicit target wins, and the agent conversation is the fallback.
        if (resolve == null && (ConversationIds.normalize(coordinator.agentConversationId).also { resolve = it }) == null) {
            return false
        }
        val resolved = ConversationIds.normalize(resolve)
        val alert: PhoneUseAlertIdentity? =
            if (resolved == null) null else
                PairingKeyFactory.createIdentity(
                    resolved,
                    coordinator.agentConversationId,
                    coordinator.agentTurnToken,
                    null,
                    coordinator.activeTarget,
                    app.phoneuse.PhoneUseCallbacks(8),
                    coordinator.lastReturnAt,
                )
        if (alert == null) return false
        val context = LocaleContextWrapper.wrapContext(coordinator.appContext)
        // A trimmed, non-empty message is used as is; otherwise reason picks a localized string,
        // and any unknown reason gets the captcha text.
        val reason2 = message?.trim()?.takeIf { it.length > 0 }
            ?: context.resources.getString(
                when (reason) {
                    "payment" -> R.string.phone_use_handoff_payment
                    "login" -> R.string.phone_use_handoff_login
                    "verification" -> R.string.phone_use_handoff_verification
                    else -> R.string.phone_use_handoff_captcha
                }
            )
        val state = coordinator.returnState
        if (reason2.isBlank()) return false
        var prev: PendingQuestion? = null
        // Reading and replacing happen in one lock block so no other caller can interleave between
        // them.
        synchronized(state.lock) {
            prev = state.pending
            state.pending = PendingQuestion(alert, "handoff", "handoff")
        }
        val previous = prev
        // A replaced question that belongs to a different alert is cancelled using its own request
        // id.
        if (previous != null && previous.identity != alert) {
            val registry = state.registry
            registry.cancel(previous.identity.alert, previous.requestId)
        }
        val registry = state.registry
        val key = alert.alert
        val outcome = registry.store.post(key, "handoff", true, reason2)
        return if (outcome == PostResult.NOT_POSTED) {
            synchronized(state.lock) {
                val p = state.pending
                // Clears the question only if this handoff is still pending, so a question set by
                // a later caller survives.
                if (p?.identity == alert && state.pending?.requestId == "handoff") {
                    state.pending = null
                }
            }
            false
        } else true
    }
}
