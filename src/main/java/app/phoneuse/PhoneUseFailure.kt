package app.phoneuse

/** The pairing failures after which the pairing is repaired and its step retried. */
enum class PhoneUseFailure {
    WRONG_CODE,
    PAIRING_NOT_COMPLETED,
}
