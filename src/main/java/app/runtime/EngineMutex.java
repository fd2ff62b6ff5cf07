/*
 * Lock-free single-owner lease over the engine, held as an immutable Slot of owner and generation
 * inside one AtomicReference. acquire claims an empty slot, moves the caller's own slot to a new
 * generation, or reports the other holder as a conflict. release clears the slot only when both
 * owner and generation still match, so a holder with an outdated generation cannot free a newer
 * lease. Each call reports its result to an optional telemetry callback, and any Throwable from
 * that callback is caught and handed to ApsLocator.wrapException.
 */
package app.runtime;

import app.callbacks.TelemetryCallback;
import app.galretec.result.Pair2;
import app.galretec.util.ApsLocator;
import app.collections.MapOpsKt;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public abstract class EngineMutex {
   /**
    * Starts empty, as owner NONE with generation 0; every change swaps in a newly built Slot, so
    * compareAndSet, which compares by reference, sees each write as distinct.
    */
   public static final AtomicReference slot = new AtomicReference<>(new Slot(LeaseOwner.NONE, 0L));
   /**
    * Null until a callback is set; while it is null, acquire and release skip reporting.
    */
   public static final AtomicReference telemetry = new AtomicReference<>(null);

   /**
    * Builds the attribute map for an ENGINE_MUTEX_BUSY report from the conflict snapshot that
    * acquire returns.
    */
   public static Map busyAttributes(OwnerSnapshot snapshot, boolean ownerBusy) {
      Pair2[] pairs = new Pair2[4];
      pairs[0] = new Pair2("errorCode", "ENGINE_MUTEX_BUSY");
      pairs[1] = new Pair2("owner", snapshot.owner.name());
      pairs[2] = new Pair2("ownerGeneration", snapshot.generation);
      pairs[3] = new Pair2("ownerBusy", ownerBusy);
      return MapOpsKt.mapOf(pairs);
   }

   public static void release(LeaseOwner owner, long generation) {
      boolean released;

      outer:
      while (true) {
         Slot current = (Slot)slot.get();
         // A mismatch means the lease was already released or has moved on; for example,
         // release(A, 3) after A renewed to generation 4 is reported as stale_noop.
         if (current.owner != owner || current.generation != generation) {
            released = false;
            break;
         }

         Slot cleared = new Slot(LeaseOwner.NONE, 0L);
         // Retry the swap while the slot still holds the snapshot; re-read it once it changes.
         do {
            if (slot.compareAndSet(current, cleared)) {
               released = true;
               break outer;
            }
         } while (slot.get() == current);
      }

      String result;
      if (released) {
         result = "released";
      } else {
         result = "stale_noop";
      }

      Map attributes = MapOpsKt.mapOf(new Pair2("owner", owner.name()), new Pair2("generation", generation), new Pair2("result", result));
      TelemetryCallback callback = (TelemetryCallback)telemetry.get();
      if (callback != null) {
         try {
            callback.track("codex_engine_release", attributes);
         } catch (Throwable e) {
            ApsLocator.wrapException(e);
         }
      }
   }

   /**
    * Returns null on success, including when the caller already holds this exact generation; on
    * conflict it returns the current holder's snapshot.
    */
   public static OwnerSnapshot acquire(LeaseOwner owner, long generation) {
      OwnerSnapshot conflict;

      outer:
      while (true) {
         Slot current = (Slot)slot.get();
         LeaseOwner currentOwner = current.owner;
         long currentGeneration = current.generation;
         conflict = null;
         if (currentOwner == LeaseOwner.NONE) {
            Slot claimed = new Slot(owner, generation);
            do {
               if (slot.compareAndSet(current, claimed)) {
                  break outer;
               }
            } while (slot.get() == current);
            // The slot changed before the swap, so the loop reads it again from the top because
            // another owner may now hold it.
            continue;
         }

         if (currentOwner != owner) {
            conflict = new OwnerSnapshot(currentOwner, currentGeneration);
            break;
         }

         // Same owner and same generation: the lease is already held and nothing is written.
         if (currentGeneration == generation) {
            break;
         }

         // Same owner with a different generation, older or newer, replaces the stored one; for
         // example, A at 3 calling acquire(A, 5) leaves A at 5.
         Slot renewed = new Slot(owner, generation);
         do {
            if (slot.compareAndSet(current, renewed)) {
               break outer;
            }
         } while (slot.get() == current);
      }

      String result;
      if (conflict == null) {
         result = "acquired";
      } else {
         result = "conflict";
      }

      String conflictOwner;
      // On success conflictOwner becomes the empty string, so the map is never given a null value.
      if (conflict == null || (conflictOwner = conflict.owner.name()) == null) {
         conflictOwner = "";
      }

      Map attributes = MapOpsKt.mapOf(new Pair2("owner", owner.name()), new Pair2("generation", generation), new Pair2("result", result), new Pair2("conflictOwner", conflictOwner));
      TelemetryCallback callback = (TelemetryCallback)telemetry.get();
      if (callback != null) {
         try {
            callback.track("codex_engine_acquire", attributes);
         } catch (Throwable e) {
            ApsLocator.wrapException(e);
         }
      }

      return conflict;
   }
}
