package core

/** Checks whether a held token is still granted. */
interface TokenVerifier {
    fun verify(force: Boolean): Verification

    /** One check's answer: whether it is settled and confirmed, until when, and whether it is stale. */
    interface Verification {
        val state: VerificationState
        val expiresAt: Long?
        val confirmed: Boolean
        val stale: Boolean

        fun isSettled(): Boolean
    }
}

/** A check that could not tell is UNKNOWN. */
enum class VerificationState {
    UNKNOWN,
}
