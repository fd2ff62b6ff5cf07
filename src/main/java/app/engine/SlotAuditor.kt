package app.engine

import app.runtime.EngineMutex
import app.runtime.JobIndex
import app.runtime.LeaseOwner
import app.runtime.NotReaped
import app.runtime.PidLockFile
import app.runtime.ReapedOutcome
import app.runtime.ReleasedStaleOutcome
import app.runtime.Slot
import app.runtime.SlotClean

/**
 * Checks whether the engine slot leaked: held by an owner whose service no longer runs. A leaked
 * slot's recorded process is reclaimed through the identity store; the slot is released unless
 * that process could not be reaped.
 */
class SlotAuditor(val identityStore: PidLockFile, val kind: Int) {
    fun audit(ownerRunning: (Any?) -> Any?): JobIndex {
        val slot = EngineMutex.slot.get() as Slot
        if (slot.owner == LeaseOwner.NONE || ownerRunning.invoke(slot.owner) as Boolean) return SlotClean
        val reclaim = identityStore.readStatus(true)
        val pid = reclaim.pid
        if (pid != null && !reclaim.fullyReaped) return NotReaped(slot.owner, slot.generation, pid)
        EngineMutex.release(slot.owner, slot.generation)
        if (pid != null) return ReapedOutcome(slot.owner, slot.generation, pid)
        return ReleasedStaleOutcome(slot.owner, slot.generation, reclaim.hadRecord)
    }
}
