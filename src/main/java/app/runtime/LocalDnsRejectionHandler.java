/*
 * Handles saturated DNS thread pools by dropping the rejected task and tripping a tripwire on the
 * server: kind 0 trips the one for the handle pool, and any other kind trips the one for the
 * public-leg pool.
 */
package app.runtime;

import android.util.Log;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public final class LocalDnsRejectionHandler implements RejectedExecutionHandler {
   public final LocalDnsServer server;
   public final int getKind;

   public LocalDnsRejectionHandler(LocalDnsServer server, int kind) {
      this.getKind = kind;
      this.server = server;
   }

   @Override
   public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
      switch (this.getKind) {
         case 0: {
            LocalDnsServer dnsServer = this.server;
            // The warning is logged only when the server is debuggable, but the tripwire fires in
            // every case, and the rejected runnable is never run or queued again.
            if (dnsServer.debuggable) {
               Log.w("LocalDnsServer", "handle pool saturated; dropping DNS query");
            }

            dnsServer.handleTripwire.trip();
            return;
         }
         default: {
            LocalDnsServer dnsServer = this.server;
            if (dnsServer.debuggable) {
               Log.w("LocalDnsServer", "public-leg pool saturated; dropping query");
            }

            dnsServer.publicLegTripwire.trip();
            return;
         }
      }
   }
}
