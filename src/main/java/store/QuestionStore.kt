package store

import notification.CachedCandidate
import notification.ReturnCandidate

/** Return candidates cached per question id, in insertion order; guarded by [lock]. */
class QuestionStore(private val clock: () -> Any?) {
    val lock = Any()
    val entries = LinkedHashMap<String, CachedCandidate>()

    /** A candidate is valid when its target matches its conversation and it was not made later than now. */
    fun isValid(candidate: ReturnCandidate): Boolean =
        candidate.target.id == candidate.conversationId &&
            candidate.createdAtMs <= (clock() as Number).toLong()
}
