package app.galretec.egress

import app.galretec.cache.TimedValue
import app.runtime.DiscoveredProxy
import java.util.function.UnaryOperator

/**
 * Caches [proxy], found at [nowMs], for [epoch]. If the epoch has moved on in the meantime, the
 * state is left as it is, so a result from an old network is never cached for the new one.
 */
class EpochStateUpdater(
    val epoch: Long,
    val proxy: DiscoveredProxy?,
    val nowMs: Long,
) : UnaryOperator<EpochState> {
    override fun apply(state: EpochState): EpochState =
        if (state.epoch == epoch) EpochState(epoch, TimedValue(proxy, nowMs)) else state
}
