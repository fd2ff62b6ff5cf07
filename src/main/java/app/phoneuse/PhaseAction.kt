package app.phoneuse

/** One in-flight pairing, connect or helper action of a session, numbered by [id]. */
data class PhaseAction(val id: Long, val job: PhoneUseSetupJob?)
