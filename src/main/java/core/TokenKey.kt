package core

/** A token as held in one epoch: the same id in another epoch is another holding. */
data class TokenKey(val id: TokenId, val epoch: Long)
