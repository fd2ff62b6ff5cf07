package app.phoneuse

/** One round of looking for the pairing service of attempt [attemptId] of [generation]. */
class PairDiscoveryTask(
    private val repository: PhoneUseRepository,
    private val generation: Long,
    private val attemptId: Long,
    private val failure: FailureReason,
) : Runnable {
    override fun run() {
        repository.discoverPairing(generation, attemptId, failure)
    }
}
