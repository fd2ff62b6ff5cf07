package core

import java.util.concurrent.atomic.AtomicReference

/** The token currently held, with its epoch. */
object TokenRegistry {
    @JvmField
    val current = AtomicReference(TokenKey(TokenId.NONE, 0L))

    /** Drops the token [id] of [epoch] when it is still the one held; a newer holding stays. */
    @JvmStatic
    fun release(id: TokenId, epoch: Long) {
        current.updateAndGet { held -> if (held.id === id && held.epoch == epoch) TokenKey(TokenId.NONE, epoch) else held }
    }
}
