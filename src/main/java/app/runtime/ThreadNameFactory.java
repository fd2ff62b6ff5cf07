/*
 * Thread factory that picks a thread's name by a kind code fixed at construction, covering crash
 * exit info, local DNS work, DNS and proxy probes, diagnostics, incident capture, phone-use work
 * and turn-stop timers. Kinds 0 to 17 and 19 to 23 go through HashUtils.newNamedThread with the
 * flag true. Kind 18 builds a plain Thread named for ExoPlayer's audio track release. Kind 24
 * delegates creation to AdbOperation, and every other kind delegates it to PhoneServerUi.
 */
package app.runtime;

import app.support.HashUtils;

import com.bririlor.bririlor.KevaApplication;
import com.bririlor.bririlor.phoneuse.adb.AdbOperation;
import com.bririlor.bririlor.phoneuse.shell.server.PhoneServerUi;

import java.util.concurrent.ThreadFactory;

public final class ThreadNameFactory implements ThreadFactory {
   public final int getKind;

   /**
    * The kind is not checked here; an unknown value is not an error and only decides which branch
    * newThread takes.
    */
   public ThreadNameFactory(int kind) {
      this.getKind = kind;
   }

   @Override
   public final Thread newThread(Runnable runnable) {
      String name;
      switch (this.getKind) {
         case 0: {
            int defaultValue = KevaApplication.DEFAULT_VALUE;
            name = "crash-exit-info";
            return HashUtils.newNamedThread(runnable, name, true);
         }
         // Kinds 1 to 4 and 7 share the bririlor-localdns prefix, and kinds 5 and 6 use the
         // bririlor-dns-probe prefix.
         case 1:
            name = "bririlor-localdns-handle";
            return HashUtils.newNamedThread(runnable, name, true);
         case 2:
            name = "bririlor-localdns-legacy";
            return HashUtils.newNamedThread(runnable, name, true);
         case 3:
            name = "bririlor-localdns-sysleg";
            return HashUtils.newNamedThread(runnable, name, true);
         case 4:
            name = "bririlor-localdns-pubdelay";
            return HashUtils.newNamedThread(runnable, name, true);
         case 5:
            name = "bririlor-dns-probe";
            return HashUtils.newNamedThread(runnable, name, true);
         case 6:
            name = "bririlor-dns-probe-system";
            return HashUtils.newNamedThread(runnable, name, true);
         case 7:
            name = "bririlor-localdns-publeg";
            return HashUtils.newNamedThread(runnable, name, true);
         case 8:
            name = "diagnostics-manager";
            return HashUtils.newNamedThread(runnable, name, true);
         case 9:
            name = "incident-capture-op";
            return HashUtils.newNamedThread(runnable, name, true);
         case 10:
            name = "incident-capture-close";
            return HashUtils.newNamedThread(runnable, name, true);
         case 11:
            name = "native-diagnostic-writer";
            return HashUtils.newNamedThread(runnable, name, true);
         case 12:
            name = "bririlor-proxy-probe";
            return HashUtils.newNamedThread(runnable, name, true);
         case 13:
            name = "bririlor-egress-dial";
            return HashUtils.newNamedThread(runnable, name, true);
         case 14:
            name = "phone-use-ctl";
            return HashUtils.newNamedThread(runnable, name, true);
         case 15:
            name = "phone-use-worker";
            return HashUtils.newNamedThread(runnable, name, true);
         case 16:
            name = "phone-use-recovery";
            return HashUtils.newNamedThread(runnable, name, true);
         case 17:
            name = "phone-files-cancel";
            return HashUtils.newNamedThread(runnable, name, true);
         case 18:
            name = "ExoPlayer:AudioTrackReleaseThread";
            // This is the only kind built with the Thread constructor directly, so it gets that
            // constructor's defaults instead of whatever newNamedThread applies for its true flag.
            return new Thread(runnable, name);
         case 19:
            name = "keva-phone-reply-budget";
            return HashUtils.newNamedThread(runnable, name, true);
         case 20:
            name = "phone-foreground-read";
            return HashUtils.newNamedThread(runnable, name, true);
         case 21:
            name = "keva-phone-send-deadline";
            return HashUtils.newNamedThread(runnable, name, true);
         case 22:
            name = "bririlor-turn-stop-timer";
            return HashUtils.newNamedThread(runnable, name, true);
         case 23:
            name = "bririlor-turn-stop-write";
            return HashUtils.newNamedThread(runnable, name, true);
         case 24:
            // For kind 24, AdbOperation builds the thread, so its name and settings are decided
            // there.
            return AdbOperation.createDeadlineThread(runnable);
      }

      // Any kind below 0 or above 24 ends here and gets a reclaim thread from PhoneServerUi.
      return PhoneServerUi.newReclaimThread(runnable);
   }
}
