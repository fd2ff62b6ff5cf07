package notification

/** A cached return candidate with the turn key of the question it was cached for. */
data class CachedCandidate(val candidate: ReturnCandidate, val turnKey: String?)
