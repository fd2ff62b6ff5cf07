package candidate

import links.TargetRegistry
import model.ConversationTarget
import notification.ReturnCandidate

object CandidateFactory {
    /**
     * The target is the registered one for the id, else the active target when its id matches,
     * else a new target for the id. [clock] stamps the creation time.
     */
    fun create(
        conversationId: String,
        taskId: String?,
        turnId: String?,
        turnKey: String?,
        activeTarget: ConversationTarget?,
        clock: () -> Any?,
        activeSince: Long
    ): ReturnCandidate {
        val target = TargetRegistry.get().find(conversationId)
            ?: activeTarget?.takeIf { it.id == conversationId }
            ?: ConversationTarget(conversationId)
        return ReturnCandidate(
            conversationId,
            taskId,
            turnId,
            turnKey,
            target,
            (clock() as Number).toLong(),
            activeSince
        )
    }
}
