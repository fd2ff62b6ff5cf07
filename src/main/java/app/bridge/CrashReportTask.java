/*
 * Reads and acknowledges crash diagnostics kept in a "crash" folder under the app's files
 * directory, as a no-argument function whose mode is fixed by the constructor used. Mode 0 tries
 * to recover the last crash and to acknowledge exit reasons, then answers the channel result
 * directly with true only if both succeed. Mode 1 builds a seven-entry report from files and
 * helpers in that folder, with null or an empty collection for any piece that fails. It then posts
 * delivery of the report to the main thread through SwitchCallback.
 */
package app.bridge;

import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlin.Unit;
import app.diagnostics.DiagnosticsRecorder;
import app.diagnostics.JsonParser;
import kotlin.io.FilesKt;
import app.runtime.RuntimeSupport;
import app.runtime.SwitchCallback;
import io.flutter.plugin.common.MethodChannel;
import exitreason.ExitReasonHelper;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

public final class CrashReportTask implements Function0 {
    public final int index;
    public final CrashReportSource context;
    public final MethodChannel.Result callback;

    /**
     * Selects mode 1, the report builder; the two constructors differ only in argument order.
     */
    public CrashReportTask(CrashReportSource crashReportSource, MethodChannel.Result methodResult) {
        this.index = 1;
        this.context = crashReportSource;
        this.callback = methodResult;
    }

    /**
     * Selects mode 0, the recover-and-acknowledge step.
     */
    public CrashReportTask(MethodChannel.Result methodResult, CrashReportSource crashReportSource) {
        this.index = 0;
        this.callback = methodResult;
        this.context = crashReportSource;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                MethodChannel.Result callback = this.callback;
                CrashReportSource crashReportSource = this.context;
                boolean crashRecovered;
                // Each step has its own try, so a failed crash recovery does not stop exit reasons
                // from being acknowledged; any throwable counts as false.
                try {
                    crashRecovered = ((Boolean) DiagnosticsRecorder.recoverLastCrash()).booleanValue();
                } catch (Throwable th) {
                    crashRecovered = false;
                }
                boolean exitReasonsAcked;
                try {
                    exitReasonsAcked = ((Boolean) ExitReasonHelper.ackExitReasons(new File(crashReportSource.context.getFilesDir(), "crash"))).booleanValue();
                } catch (Throwable th) {
                    exitReasonsAcked = false;
                }
                // Both steps run before the answer is sent, and the answer is false if either one
                // threw or returned false. Unlike mode 1, the answer is sent on the invoking
                // thread.
                callback.success(Boolean.valueOf(crashRecovered && exitReasonsAcked));
                break;
            default:
                CrashReportSource crashReportSource2 = this.context;
                MethodChannel.Result callback2 = this.callback;
                // Every report piece is read from this one folder.
                File file = new File(crashReportSource2.context.getFilesDir(), "crash");
                Pair[] pairs = new Pair[7];
                Map map;
                try {
                    File jvmCrashFile = new File(file, "last_jvm_crash.json");
                    if (jvmCrashFile.isFile()) {
                        // The file is read as UTF-8 text and loosely parsed. A parsed value that
                        // is not a map, a missing file, or a read or parse error all give null.
                        Serializable parsed = new JsonParser(FilesKt.readText(jvmCrashFile, Charsets.UTF_8), 0).readLooseValue();
                        map = parsed instanceof Map ? (Map) parsed : null;
                    } else {
                        map = null;
                    }
                } catch (Throwable th) {
                    map = null;
                }
                // Each key is always present in the report, even when its value is null or empty.
                pairs[0] = new Pair("jvmCrash", map);
                Object list;
                try {
                    list = ExitReasonHelper.readPendingExitReasons(file);
                } catch (Throwable th) {
                    list = EmptyList.INSTANCE;
                }
                pairs[1] = new Pair("exitReasons", list);
                Object list2;
                try {
                    list2 = DiagnosticsRecorder.readRecords(50, file, "caught.ndjson");
                } catch (Throwable th) {
                    list2 = EmptyList.INSTANCE;
                }
                pairs[2] = new Pair("caught", list2);
                Object list3;
                try {
                    list3 = DiagnosticsRecorder.readRecords(64, file, "breadcrumbs.ndjson");
                } catch (Throwable th) {
                    list3 = EmptyList.INSTANCE;
                }
                pairs[3] = new Pair("breadcrumbs", list3);
                Object map2;
                try {
                    map2 = DiagnosticsRecorder.deviceInfo();
                } catch (Throwable th) {
                    map2 = kotlin.collections.MapsKt.emptyMap();
                }
                pairs[4] = new Pair("device", map2);
                Map map3;
                try {
                    // The acknowledged copy is parsed the same way as the current crash file, so
                    // the report can carry both crash files side by side.
                    File ackedCrashFile = new File(file, "last_jvm_crash.json.acked");
                    if (ackedCrashFile.isFile()) {
                        Serializable parsed = new JsonParser(FilesKt.readText(ackedCrashFile, Charsets.UTF_8), 0).readLooseValue();
                        map3 = parsed instanceof Map ? (Map) parsed : null;
                    } else {
                        map3 = null;
                    }
                } catch (Throwable th) {
                    map3 = null;
                }
                pairs[5] = new Pair("lastAckedJvmCrash", map3);
                Object list4;
                try {
                    list4 = ExitReasonHelper.readAckedExitReasons(file);
                } catch (Throwable th) {
                    list4 = EmptyList.INSTANCE;
                }
                pairs[6] = new Pair("ackedExitReasons", list4);
                // linkedMapOf keeps insertion order: jvmCrash, exitReasons, caught, breadcrumbs,
                // device, lastAckedJvmCrash, ackedExitReasons.
                Map report = MapsKt.linkedMapOf(pairs);
                // The reply is not sent here: it is posted to the main thread under the channel
                // method's tag, with SwitchCallback mode 13 holding the result and the report.
                RuntimeSupport.INSTANCE.postToMain("bririlor/crash#getCrashReport", (Function0) new SwitchCallback(13, callback2, report));
                break;
        }
        // Both modes return Unit; their results travel only through the channel.
        return Unit.INSTANCE;
    }
}
