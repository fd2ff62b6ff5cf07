/*
 * Invokes a wrapped Kotlin action, with error handling chosen by kind. Kinds 0 to 2 invoke it
 * bare, so any exception reaches the caller of run. Kind 3 logs and swallows any Throwable. Kind 4
 * and the default record failures through DiagnosticsRecorder under their own labels. They rethrow
 * what RuntimeSupport.isFatalError flags and swallow the rest.
 */
package app.runtime;

import android.util.Log;

import app.diagnostics.DiagnosticsRecorder;
import com.bririlor.bririlor.phoneuse.input.KevaImeInputReceiver;
import kotlin.jvm.functions.Function0;

public final class GuardedTask implements Runnable {

    public final int kind;
    public final Function0 action;

    public GuardedTask(Function0 action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Function0 action = this.action;
        switch (kind) {
            case 0:
                action.invoke();
                break;
            case 1:
                action.invoke();
                break;
            case 2:
                action.invoke();
                break;
            case 3:
                try {
                    action.invoke();
                    break;
                } catch (Throwable e) {
                    // Only the message is logged, not the stack trace, and a null message prints
                    // as null.
                    Log.w("DiagnosticsManager", "bg task failed: " + e.getMessage());
                    return;
                }
            case 4:
                try {
                    action.invoke();
                    break;
                } catch (Throwable e) {
                    // Fatal errors are recorded as crashes and rethrown. All others are recorded
                    // as caught, and the task returns normally.
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "phone_use#main", null);
                        throw e;
                    }
                    DiagnosticsRecorder.recordCaught("phone_use#main", e);
                    return;
                }
            default:
                int status = KevaImeInputReceiver.resultOk;
                try {
                    int currentStatus = KevaImeInputReceiver.resultOk;
                    action.invoke();
                } catch (Throwable e) {
                    // Same fatal-versus-caught split as kind 4, but under the ime_restore label,
                    // and repeated for anything thrown inside the handler's own nested try.
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "phone_use#ime_restore", null);
                        throw e;
                    }
                    DiagnosticsRecorder.recordCaught("phone_use#ime_restore", e);
                    try {
                        int currentStatus = KevaImeInputReceiver.resultOk;
                    } catch (Throwable e2) {
                        if (RuntimeSupport.isFatalError(e2)) {
                            DiagnosticsRecorder.recordCrash(e2, "phone_use#ime_restore", null);
                            throw e2;
                        }
                        DiagnosticsRecorder.recordCaught("phone_use#ime_restore", e2);
                    }
                }
                return;
        }
    }
}
