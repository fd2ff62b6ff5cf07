package core

/** Identifies one held token; [NONE] stands for no token held. */
class TokenId {
    companion object {
        @JvmField
        val NONE = TokenId()
    }
}
