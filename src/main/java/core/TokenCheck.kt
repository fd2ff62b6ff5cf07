package core

/** What resolving the held token found. */
sealed class TokenCheck

/** The token stays as it is. */
class Unchanged private constructor() : TokenCheck() {
    companion object {
        @JvmField
        val INSTANCE = Unchanged()
    }
}

/** The check could not settle the token [id] of [epoch], which expires at [expiresAt] if known. */
class Indeterminate(val id: TokenId, val epoch: Long, val expiresAt: Long?) : TokenCheck()

/** The token [id] of [epoch] ran out at [expiresAt] and was released. */
class Expired(val id: TokenId, val epoch: Long, val expiresAt: Long) : TokenCheck()

/** The token [id] of [epoch], no longer held by anyone, was released; [stale] as the check said. */
class Released(val id: TokenId, val epoch: Long, val stale: Boolean) : TokenCheck()
