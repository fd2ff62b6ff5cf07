package app.runtime

/**
 * Outcome of a slot audit (app.engine.SlotAuditor): the leaked owner's process was reaped
 * (ReapedOutcome) or not (NotReaped), a stale slot was released (ReleasedStaleOutcome), or nothing
 * leaked (SlotClean).
 */
interface JobIndex
