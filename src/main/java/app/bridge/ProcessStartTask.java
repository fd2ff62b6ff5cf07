/*
 * Adapts a CodexStartTask into a Runnable: run builds the task from the stored session, binary
 * path, Codex home, working directory, arguments, environment and Flutter result, then invokes it
 * at once. Any throwable from the task is split two ways. Errors that RuntimeSupport.isFatalError
 * flags are recorded as crashes and rethrown. All others are recorded as caught and sent back
 * through the result under the CODEX_PROCESS_START_FAILED code.
 */
package app.bridge;

import app.core.SessionState;
import app.diagnostics.DiagnosticsRecorder;
import app.galretec.util.ApsLocator;
import app.runtime.RuntimeSupport;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function0;

import java.util.List;
import java.util.Map;

public final class ProcessStartTask implements Runnable {
   public final MethodChannel.Result result;
   public final SessionState session;
   public final String binaryPath;
   public final String codexHome;
   public final String workingDirectory;
   public final List arguments;
   public final Map environment;

   public ProcessStartTask(MethodChannel.Result result, SessionState session, String binaryPath, String codexHome, String workingDirectory, List arguments, Map environment) {
      this.result = result;
      this.session = session;
      this.binaryPath = binaryPath;
      this.codexHome = codexHome;
      this.workingDirectory = workingDirectory;
      this.arguments = arguments;
      this.environment = environment;
   }

   @Override
   public final void run() {
      Function0 task = new CodexStartTask(this.session, this.binaryPath, this.codexHome, this.workingDirectory, this.arguments, this.environment, this.result, 0);

      try {
         task.invoke();
      } catch (Throwable error) {
         if (RuntimeSupport.isFatalError(error)) {
            DiagnosticsRecorder.recordCrash(error, "bririlor/codex/process#start", null);
            // Rethrowing lets a fatal error leave run instead of being turned into a channel error
            // reply.
            throw error;
         } else {
            DiagnosticsRecorder.recordCaught("bririlor/codex/process#start", error);

            try {
               // Reporting can itself throw; that second throwable gets the same fatal/non-fatal
               // split, so a non-fatal one never escapes run.
               ApsLocator.reportFailure(this.result, "CODEX_PROCESS_START_FAILED", error);
            } catch (Throwable reportError) {
               if (RuntimeSupport.isFatalError(reportError)) {
                  DiagnosticsRecorder.recordCrash(reportError, "bririlor/codex/process#start", null);
                  throw reportError;
               }

               DiagnosticsRecorder.recordCaught("bririlor/codex/process#start", reportError);
            }
         }
      }
   }
}
