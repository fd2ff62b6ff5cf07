/*
 * Process-wide registry of first-seen start times keyed by name, read from the elapsed-realtime
 * clock so recorded values are unaffected by wall-clock changes.
 */
package app.logging;

import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

public final class StartTimes {
   public static final StartTimes instance;
   /**
    * While true, markStart records nothing; it is volatile so a change made on one thread is seen
    * by the others.
    */
   public volatile boolean enabled;
   public ConcurrentHashMap startTimes;

   static {
      StartTimes created = new StartTimes();
      created.startTimes = new ConcurrentHashMap();
      instance = created;
   }

   // Records the first start time seen for a name; later calls keep the original value.
   public final void markStart(String name) {
      if (!this.enabled) {
         try {
            // The get check skips boxing and putIfAbsent when a time is already stored, while
            // putIfAbsent still settles a race between two threads that both saw null.
            if ((Long) this.startTimes.get(name) == null) {
               ConcurrentHashMap times = this.startTimes;
               times.putIfAbsent(name, SystemClock.elapsedRealtime());
            }
         } catch (Exception ignored) {
         }

      }
   }
}
