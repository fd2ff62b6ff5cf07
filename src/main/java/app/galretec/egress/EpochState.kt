package app.galretec.egress

import app.galretec.cache.TimedValue

/**
 * The current network epoch and the upstream proxy cached for it. A network change replaces the
 * state with the next epoch and no cache.
 */
class EpochState(val epoch: Long, val cache: TimedValue?)
