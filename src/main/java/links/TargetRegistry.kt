package links

import model.ConversationTarget
import java.util.concurrent.ConcurrentHashMap

/** The conversation targets known to the app, by id. */
class TargetRegistry {
    private val targets = ConcurrentHashMap<String, ConversationTarget>()

    fun register(target: ConversationTarget) {
        targets[target.id] = target
    }

    fun find(id: String): ConversationTarget? = targets[id]

    companion object {
        private val instance = TargetRegistry()

        fun get(): TargetRegistry = instance
    }
}
