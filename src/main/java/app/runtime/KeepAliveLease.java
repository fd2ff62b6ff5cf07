/*
 * Closeable lease that, on its first close, lowers a shared count of active leases and logs the
 * remaining count.
 */
package app.runtime;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public final class KeepAliveLease implements AutoCloseable {
   public static final Object LOCK = new Object();
   public static final AtomicInteger ACTIVE_LEASES = new AtomicInteger(0);
   public boolean released = false;
   public final String tag;

   public KeepAliveLease(String tag) {
      this.tag = tag;
   }

   @Override
   public final void close() {
      synchronized (LOCK) {
         // Checking and setting the released flag under the shared lock makes repeated close calls
         // do nothing, so each lease decrements the count once.
         if (!this.released) {
            this.released = true;
            int active = ACTIVE_LEASES.decrementAndGet();
            // Clamps the shared count to zero if more releases than acquisitions pushed it
            // negative; the log still shows the negative value that was read before the clamp.
            if (active < 0) {
               ACTIVE_LEASES.set(0);
            }

            Log.i("KeepAliveLease", "lease released (" + this.tag + "), active=" + active);
         }
      }
   }
}
