/*
 * Runs one of three unrelated callbacks, chosen by kind. Kind 0 generates an SSH key for a session
 * and answers a MethodChannel.Result, kind 1 delivers a raw location fix with a long value to a
 * LocationCallback, and any other kind forwards a first-frame report to a
 * VideoRendererEventListener. target and argument are untyped and cast per kind, so the
 * constructor caller must pair them correctly or run throws ClassCastException. Kinds 0 and 1
 * record failures under their own diagnostics tags. The default branch has no catch, so its
 * exceptions leave run unrecorded.
 */
package app.bridge;

import app.core.SessionState;
import app.diagnostics.DiagnosticsRecorder;
import app.location.LocationCallback;
import app.location.AmapRawFix;
import app.runtime.RuntimeSupport;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import app.galretec.util.ApsLocator;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function0;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    /**
     * Per kind: the generation handed to ProcessAction, the value passed to deliver, or the long
     * passed to onRenderedFirstFrame.
     */
    public final long value;

    public DispatchTask(int kind, long value, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.value = value;
    }

    /**
     * Fixes kind to 1 so the location branch runs, taking typed arguments in place of casts at the
     * call site.
     */
    public DispatchTask(LocationCallback target, long value, AmapRawFix argument) {
        this.kind = 1;
        this.target = target;
        this.value = value;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        long value = this.value;
        Object argument = this.argument;
        Object target = this.target;
        switch (kind) {
            case 0: {
                MethodChannel.Result result = (MethodChannel.Result) target;
                SessionState state = (SessionState) argument;
                // Delegates to ProcessAction kind 0, which runs ssh-keygen and posts the boolean
                // outcome; here only its failures are handled.
                Function0 action = new ProcessAction(0, this.value, state, result);
                try {
                    action.invoke();
                    return;
                } catch (Throwable e) {
                    // A fatal error bypasses reporting and drops to the crash record below.
                    if (!RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCaught("bririlor/process#generateSshKey", e);
                        try {
                            ApsLocator.reportFailure(result, "PROCESS_GENERATE_SSH_KEY_FAILED", e);
                            return;
                        } catch (Throwable e1) {
                            if (!RuntimeSupport.isFatalError(e1)) {
                                DiagnosticsRecorder.recordCaught("bririlor/process#generateSshKey", e1);
                                return;
                            } else {
                                DiagnosticsRecorder.recordCrash(e1, "bririlor/process#generateSshKey", null);
                                throw e1;
                            }
                        }
                    }
                    DiagnosticsRecorder.recordCrash(e, "bririlor/process#generateSshKey", null);
                    throw e;
                }
            }
            case 1: {
                LocationCallback callback = (LocationCallback) target;
                AmapRawFix rawFix = (AmapRawFix) argument;
                try {
                    callback.deliver(value, rawFix);
                    return;
                } catch (Throwable e) {
                    if (!RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCaught("location#amap", e);
                        return;
                    } else {
                        DiagnosticsRecorder.recordCrash(e, "location#amap", null);
                        throw e;
                    }
                }
            }
            default: {
                // The video renderer's first-frame report, posted to the player's listener: it tells
                // analytics and, when argument is still the player's video output, the app.
                ((VideoRendererEventListener) target).onRenderedFirstFrame(argument, value);
                return;
            }
        }
    }
}
