/*
 * Runnable that runs an ExportTask2 action for one of two export channel methods, chosen by index:
 * 0 saves a file to downloads, and any other value exports a project zip. Both modes pass the same
 * holder, file name, MIME type and result. Fatal throwables from the action are recorded as
 * crashes and rethrown. Others are recorded as caught and reported to the result with an export
 * error code. A failing report is recorded, and it is dropped unless it is fatal.
 */
package app.bridge;

import app.galretec.util.ApsLocator;
import app.diagnostics.DiagnosticsRecorder;
import app.runtime.RuntimeSupport;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function0;
import app.plugin.PluginHolder;

public final class ExportTask implements Runnable {
    public final int index;
    public final MethodChannel.Result callback;
    public final PluginHolder source;
    public final String fileName;
    public final String mimeType;

    /**
     * The two strings are forwarded to ExportTask2 unchanged and in the same order, file name
     * before MIME type.
     */
    public ExportTask(int i, PluginHolder pluginHolder, String str, String str2, MethodChannel.Result methodResult) {
        this.index = i;
        this.callback = methodResult;
        this.source = pluginHolder;
        this.fileName = str;
        this.mimeType = str2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.index) {
            case 0:
                String str = "bririlor/export#saveFileToDownloads";
                MethodChannel.Result methodResult = this.callback;
                Function0 action = new ExportTask2(0, this.source, this.fileName, this.mimeType, methodResult);
                try {
                    action.invoke();
                } catch (Throwable th) {
                    // RuntimeSupport.isFatalError decides the path: fatal throwables are recorded
                    // with recordCrash and rethrown, with no reply sent to the result.
                    if (RuntimeSupport.isFatalError(th)) {
                        DiagnosticsRecorder.recordCrash(th, str, null);
                        throw th;
                    }
                    DiagnosticsRecorder.recordCaught(str, th);
                    try {
                        // Non-fatal errors are recorded first, then reported to the result as
                        // EXPORT_SAVE_FILE_FAILED with the throwable attached.
                        ApsLocator.reportFailure(methodResult, "EXPORT_SAVE_FILE_FAILED", th);
                    } catch (Throwable th2) {
                        if (!RuntimeSupport.isFatalError(th2)) {
                            DiagnosticsRecorder.recordCaught(str, th2);
                            // A non-fatal error while reporting is only logged, and the switch
                            // exits, so the result may go unanswered.
                            break;
                        } else {
                            DiagnosticsRecorder.recordCrash(th2, str, null);
                            throw th2;
                        }
                    }
                }
                break;
            default:
                String str2 = "bririlor/export#exportProjectZip";
                MethodChannel.Result methodResult2 = this.callback;
                // ExportTask2 mode 1 with the same arguments; the handling mirrors mode 0 but uses
                // the zip tag and EXPORT_PROJECT_ZIP_FAILED.
                Function0 action2 = new ExportTask2(1, this.source, this.fileName, this.mimeType, methodResult2);
                try {
                    action2.invoke();
                } catch (Throwable th4) {
                    if (RuntimeSupport.isFatalError(th4)) {
                        DiagnosticsRecorder.recordCrash(th4, str2, null);
                        throw th4;
                    }
                    DiagnosticsRecorder.recordCaught(str2, th4);
                    try {
                        ApsLocator.reportFailure(methodResult2, "EXPORT_PROJECT_ZIP_FAILED", th4);
                    } catch (Throwable th5) {
                        if (!RuntimeSupport.isFatalError(th5)) {
                            DiagnosticsRecorder.recordCaught(str2, th5);
                            break;
                        } else {
                            DiagnosticsRecorder.recordCrash(th5, str2, null);
                            throw th5;
                        }
                    }
                }
                break;
        }
    }
}
