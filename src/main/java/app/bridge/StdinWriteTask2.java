/*
 * Adapts StdinWriteTask to a Runnable for two stdin writes that differ only in the type of the
 * extra key. Each constructor fixes kind, and run casts extra back to the matching type before
 * building the matching StdinWriteTask. Both branches invoke the task at once and handle failures
 * the same way, only with their own tag and error code. Fatal errors are recorded as crashes and
 * rethrown; others are recorded as caught and sent to the result.
 */
package app.bridge;

import app.core.SessionState;
import app.diagnostics.DiagnosticsRecorder;
import app.galretec.util.ApsLocator;
import app.runtime.RuntimeSupport;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function0;

public final class StdinWriteTask2 implements Runnable {
   // 0: write by string key, 1: write by numeric key
   public final int kind;
   public final MethodChannel.Result result;
   /**
    * Held as Object and cast back to SessionState in run; both constructors store a SessionState.
    */
   public final Object session;
   // String for kind 0, Long for kind 1
   public final Object extra;
   public final String sessionId;
   public final String processId;
   public final String data;

   public StdinWriteTask2(SessionState sessionState, String sessionId, String processId, String data, String extra, MethodChannel.Result result) {
      this.kind = 0;
      this.result = result;
      this.session = sessionState;
      this.sessionId = sessionId;
      this.processId = processId;
      this.data = data;
      this.extra = extra;
   }

   /**
    * The overloads are told apart by the second parameter: Long here, String in the other
    * constructor.
    */
   public StdinWriteTask2(SessionState sessionState, Long extra, String sessionId, String processId, String data, MethodChannel.Result result) {
      this.kind = 1;
      this.result = result;
      this.session = sessionState;
      this.sessionId = sessionId;
      this.processId = processId;
      this.data = data;
      this.extra = extra;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      Object extra = this.extra;
      SessionState sessionState = (SessionState)this.session;
      switch (kind) {
         case 0:{
            String text = (String)extra;
            Function0 task = new StdinWriteTask(sessionState, this.sessionId, this.processId, this.data, text, this.result);

            try {
               task.invoke();
            } catch (Throwable error) {
               if (RuntimeSupport.isFatalError(error)) {
                  DiagnosticsRecorder.recordCrash(error, "bririlor/process#writeStdin", null);
                  // A fatal error is rethrown, so it leaves run without a reply on the result.
                  throw error;
               } else {
                  DiagnosticsRecorder.recordCaught("bririlor/process#writeStdin", error);

                  try {
                     // Reporting can throw too; that throwable gets the same fatal/non-fatal
                     // split, so a non-fatal one never escapes run.
                     ApsLocator.reportFailure(this.result, "PROCESS_WRITE_STDIN_FAILED", error);
                  } catch (Throwable reportError) {
                     if (RuntimeSupport.isFatalError(reportError)) {
                        DiagnosticsRecorder.recordCrash(reportError, "bririlor/process#writeStdin", null);
                        throw reportError;
                     }

                     DiagnosticsRecorder.recordCaught("bririlor/process#writeStdin", reportError);
                  }
               }
            }
            break;
         }
         // Reached for any kind other than 0, though the constructors only ever set 0 or 1.
         default:{
            Long number = (Long)extra;
            Function0 task = new StdinWriteTask(sessionState, number, this.sessionId, this.processId, this.data, this.result);

            try {
               task.invoke();
            } catch (Throwable error) {
               if (RuntimeSupport.isFatalError(error)) {
                  DiagnosticsRecorder.recordCrash(error, "bririlor/codex/process#writeStdin", null);
                  // As in the string branch, fatal errors escape run unreported, while others are
                  // recorded and turned into a channel error.
                  throw error;
               }

               DiagnosticsRecorder.recordCaught("bririlor/codex/process#writeStdin", error);

               try {
                  // This branch uses the Codex-specific tag and error code,
                  // CODEX_PROCESS_WRITE_STDIN_FAILED.
                  ApsLocator.reportFailure(this.result, "CODEX_PROCESS_WRITE_STDIN_FAILED", error);
               } catch (Throwable reportError) {
                  if (RuntimeSupport.isFatalError(reportError)) {
                     DiagnosticsRecorder.recordCrash(reportError, "bririlor/codex/process#writeStdin", null);
                     throw reportError;
                  }

                  DiagnosticsRecorder.recordCaught("bririlor/codex/process#writeStdin", reportError);
               }
            }
         }
      }
   }
}
