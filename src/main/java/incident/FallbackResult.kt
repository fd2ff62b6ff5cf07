package incident

/**
 * Late result of a step whose result holds nothing to release (kind 5: event flushes and
 * snapshot component reads): it is dropped.
 */
class FallbackResult(private val kind: Int) : (Any?) -> Unit {
    override fun invoke(late: Any?) {
        // A late flush result or snapshot map needs no cleanup.
    }
}
