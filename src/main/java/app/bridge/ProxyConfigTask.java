/*
 * Runs one of two jobs chosen by kind. For kind 0, target is the Flutter result and argument a
 * LocationSnapshotStore: proxy settings loaded from the store's context become a map, with flag
 * passed to toMap, and the map is posted to the main thread inside a ResultCallbackTask. For any
 * other kind, target is a JobManager and argument an EncodeSession, handed with flag to runJob.
 * Throwables escaping either branch are rethrown through sneakyThrow.
 */
package app.bridge;

import app.diagnostics.DiagnosticsRecorder;
import app.galretec.util.ApsLocator;
import app.runtime.FileExporter;
import app.runtime.LocationSnapshotStore;
import app.runtime.ProxyEnvironment;
import app.runtime.RuntimeSupport;
import app.transcode.EncodeSession;
import app.transcode.JobManager;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class ProxyConfigTask implements Runnable {
   // 0: deliver the proxy configuration, otherwise: finish a transcode session
   public final int kind;
   public final Object target;
   public final Object argument;
   public final boolean flag;

   public ProxyConfigTask(int kind, Object target, Object argument, boolean flag) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
      this.flag = flag;
   }

   @Override
   public final void run() {
      try {
         int kind = this.kind;
         boolean flag = this.flag;
         Object argument = this.argument;
         Object target = this.target;
         switch (kind) {
            case 0:{
               MethodChannel.Result result = (MethodChannel.Result)target;
               LocationSnapshotStore store = (LocationSnapshotStore)argument;
               Throwable failure;
               // The labelled block is left only by the break after a failed fallback or by a
               // posting error, so failure is always assigned when control reaches the handling
               // below; a successful post returns from inside the block.
               report: {
                  Map proxyConfig;
                  try {
                     proxyConfig = ProxyEnvironment.helper.load(store.context).toMap(flag);
                  } catch (Throwable error) {
                     // fall back to an error description named after the exception type
                     try {
                        String simpleName = error.getClass().getSimpleName();
                        // Anonymous classes have an empty simple name, which becomes "Unknown"; an
                        // IOException, for example, yields errorResult("IOException").
                        proxyConfig = FileExporter.Companion.errorResult(simpleName.length() == 0 ? "Unknown" : simpleName);
                     } catch (Throwable fallbackError) {
                        failure = fallbackError;
                        break report;
                     }
                  }

                  try {
                     RuntimeSupport.postToMain("bririlor/connectivity#getProxyConfig", new ResultCallbackTask(result, proxyConfig, 9));
                     // Returning here skips all failure handling once the map has been posted.
                     return;
                  } catch (Throwable error) {
                     failure = error;
                  }
               }

               // Fatal errors are recorded as crashes and rethrown; others fall through to be
               // recorded and reported.
               if (RuntimeSupport.isFatalError(failure)) {
                  DiagnosticsRecorder.recordCrash(failure, "bririlor/connectivity#getProxyConfig", null);
                  throw failure;
               }

               DiagnosticsRecorder.recordCaught("bririlor/connectivity#getProxyConfig", failure);

               try {
                  // Reporting can throw too, so it gets the same fatal/non-fatal split as the
                  // original failure.
                  ApsLocator.reportFailure(result, "CONNECTIVITY_GET_PROXY_CONFIG_FAILED", failure);
               } catch (Throwable reportError) {
                  if (RuntimeSupport.isFatalError(reportError)) {
                     DiagnosticsRecorder.recordCrash(reportError, "bririlor/connectivity#getProxyConfig", null);
                     throw reportError;
                  }

                  DiagnosticsRecorder.recordCaught("bririlor/connectivity#getProxyConfig", reportError);
               }
               return;
            }
            default:
               ((JobManager)target).runJob((EncodeSession)argument, flag, null);
               return;
         }
      } catch (Throwable undeclared) {
         // Lets run pass on checked throwables, which a Runnable cannot declare.
         throw sneakyThrow(undeclared);
      }
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Erasure makes the cast to T unchecked at runtime, so the original throwable is thrown as
      // is.
      throw (T) thrown;
   }
}
