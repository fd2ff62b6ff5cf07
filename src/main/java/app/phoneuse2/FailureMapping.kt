package app.phoneuse2

import app.gate.ErrorCode

/** The status a command held back by the gate answers with. */
object FailureMapping {
    fun statusFor(code: ErrorCode): HttpStatus = when (code) {
        ErrorCode.GATE_DISABLED -> HttpStatus.SWITCH_OFF
        ErrorCode.STALE_GENERATION -> HttpStatus.SESSION_STALE
        ErrorCode.LOCKED -> HttpStatus.LOCKED
        ErrorCode.HELPER_UNAVAILABLE -> HttpStatus.SESSION_NOT_ACTIVE
        ErrorCode.E_PHONE_14 -> HttpStatus.DEADLINE_SKIPPED
        ErrorCode.E_PHONE_28 -> HttpStatus.BROKER_GONE
        ErrorCode.CANCELLED -> HttpStatus.CANCELLED

    }
}
