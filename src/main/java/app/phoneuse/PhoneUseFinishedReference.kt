package app.phoneuse

// Equality follows the bound reference to postTaskFinishedIfLive on the same notifier.
class PhoneUseFinishedReference(val notifier: PhoneReturnCoordinator) {
    /**
     * Bound references are equal when their receivers are equal, so two wrappers around the same
     * notifier compare equal. hashCode follows the same reference to stay consistent.
     */
    override fun equals(other: Any?): Boolean =
        other is PhoneUseFinishedReference &&
            (notifier::postTaskFinishedIfLive) == (other.notifier::postTaskFinishedIfLive)

    override fun hashCode(): Int = (notifier::postTaskFinishedIfLive).hashCode()
}
