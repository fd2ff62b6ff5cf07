package launch

/** Why a return start is not queued. */
enum class BlockReason {
    CANCELLED,
    NO_HOST,
    STALE_EPOCH
}
