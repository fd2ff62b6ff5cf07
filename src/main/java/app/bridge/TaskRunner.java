/*
 * Runs one of three jobs chosen by kind, casting the five untyped fields per kind. Kind 0 starts a
 * process through the session's AgentSession and answers a MethodChannel.Result with the returned
 * map. Kind 1 builds a video thumbnail through MediaTask, and any other kind reads protocol frames
 * from a StreamChannel until a filter accepts one. The frame-reading branch returns its outcome
 * through two AtomicReferences and a CountDownLatch, so a waiting thread can block on the latch
 * and then read whichever reference was set.
 */
package app.bridge;

import app.adb.transport.StreamChannel;
import app.core.SessionState;
import app.diagnostics.DiagnosticsRecorder;
import app.plugin.PluginHolder;
import keva.protocol.Frame;
import keva.protocol.FrameCodec;
import app.runtime.AgentSession;
import app.runtime.RuntimeSupport;
import app.gate.ErrorCode;
import app.galretec.util.ApsLocator;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function1;

public final class TaskRunner implements Runnable {
    public final int kind;
    public final Object target;
    public final Object source;
    /**
     * Typed Serializable so it can carry either a String or an AtomicReference, both of which
     * implement it.
     */
    public final Serializable key;
    public final Object param;
    public final Object extra;

    public TaskRunner(Object target, Object source, Serializable key, Object param, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.source = source;
        this.key = key;
        this.param = param;
        this.extra = extra;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object extra = this.extra;
        Object param = this.param;
        Serializable key = this.key;
        Object source = this.source;
        Object target = this.target;
        switch (kind) {
            case 0: {
                MethodChannel.Result result = (MethodChannel.Result) target;
                SessionState holder = (SessionState) source;
                try {
                    // key, param and extra are cast to String, List and Map and passed to start in
                    // that order.
                    Map map = ((AgentSession) holder.lock).start((String) key, (List) param, (Map) extra);
                    // This ResultCallbackTask constructor takes the map before the result.
                    RuntimeSupport.postToMain("bririlor/process#start", new ResultCallbackTask(map, result, 1));
                    return;
                } catch (Throwable e) {
                    try {
                        ApsLocator.reportFailure(result, "PROCESS_START_FAILED", e);
                        return;
                    } catch (Throwable e1) {
                        if (!RuntimeSupport.isFatalError(e1)) {
                            DiagnosticsRecorder.recordCaught("bririlor/process#start", e1);
                            try {
                                // A non-fatal reporting failure gets a second report with e1 as
                                // the cause; if that also fails non-fatally, it is recorded and
                                // swallowed.
                                ApsLocator.reportFailure(result, "PROCESS_START_FAILED", e1);
                                return;
                            } catch (Throwable e2) {
                                if (!RuntimeSupport.isFatalError(e2)) {
                                    DiagnosticsRecorder.recordCaught("bririlor/process#start", e2);
                                    return;
                                } else {
                                    DiagnosticsRecorder.recordCrash(e2, "bririlor/process#start", null);
                                    throw e2;
                                }
                            }
                        }
                        // Reached when the first report failed fatally: the error is recorded as a
                        // crash and rethrown.
                        DiagnosticsRecorder.recordCrash(e1, "bririlor/process#start", null);
                        throw e1;
                    }
                }
            }
            case 1: {
                MethodChannel.Result result = (MethodChannel.Result) target;
                // key and extra must be Strings and param an Integer; they are passed to MediaTask
                // along with the result.
                MediaTask mediaTask = new MediaTask((PluginHolder) source, (String) key, (Integer) param, (String) extra, result);
                try {
                    mediaTask.invoke();
                    return;
                } catch (Throwable e) {
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "bririlor/media#videoThumbnail", null);
                        throw e;
                    }
                    DiagnosticsRecorder.recordCaught("bririlor/media#videoThumbnail", e);
                    try {
                        ApsLocator.reportFailure(result, "MEDIA_VIDEO_THUMBNAIL_FAILED", e);
                        return;
                    } catch (Throwable e1) {
                        if (!RuntimeSupport.isFatalError(e1)) {
                            DiagnosticsRecorder.recordCaught("bririlor/media#videoThumbnail", e1);
                            return;
                        } else {
                            DiagnosticsRecorder.recordCrash(e1, "bririlor/media#videoThumbnail", null);
                            throw e1;
                        }
                    }
                }
            }
            default: {
                StreamChannel streamChannel = (StreamChannel) target;
                Function1 filter = (Function1) source;
                // On success the accepted frame goes here; on any failure the error code goes into
                // errorReference instead, so exactly one reference is set per run.
                AtomicReference frameReference = (AtomicReference) key;
                AtomicReference errorReference = (AtomicReference) param;
                CountDownLatch countDownLatch = (CountDownLatch) extra;
                try {
                    InputStream input = streamChannel.getInput();
                    Frame frame;
                    // Read frames until the filter accepts one.
                    do {
                        // Blocks on the stream for each frame; rejected frames are discarded.
                        frame = FrameCodec.readFrame(input);
                    } while (!(Boolean) filter.invoke(frame));
                    frameReference.set(frame);
                    return;
                } catch (Throwable ignored) {
                    errorReference.set(ErrorCode.HELPER_UNAVAILABLE);
                    return;
                } finally {
                    // Runs on both paths, so a thread waiting on the latch is always released
                    // after one reference has been set.
                    countDownLatch.countDown();
                }
            }
        }
    }
}
