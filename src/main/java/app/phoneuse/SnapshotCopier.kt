/*
 * Wraps an upstream snapshot transform and sets setupObservations on its result to the stored
 * observations, so these override whatever upstream produced.
 */
package app.phoneuse

class SnapshotCopier(
    private val upstream: (PhoneUseSnapshot) -> PhoneUseSnapshot,
    private val observations: PhoneUseSetupObservations,
    private val kind: Int,
) : (PhoneUseSnapshot) -> PhoneUseSnapshot {
    override fun invoke(snapshot: PhoneUseSnapshot): PhoneUseSnapshot {
        val input = snapshot
        return when (kind) {
            0 -> upstream(input).copyWith(setupObservations = observations)
            else -> upstream(input).copyWith(setupObservations = observations)
        }
    }
}
