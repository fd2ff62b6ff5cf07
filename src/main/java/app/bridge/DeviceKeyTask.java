/*
 * Runnable wrapper that runs a DeviceKeyAction in the same mode (0 ensures a key, any other value
 * deletes one) and adds an outer guard around it. RuntimeSupport.isFatalError decides which
 * throwables are fatal: those are recorded as crashes and rethrown. Other throwables are recorded
 * as caught under the channel method's tag and reported to the result with a mode-specific code
 * through ApsLocator.reportFailure. A failure while reporting is itself recorded, and it is
 * dropped unless it is fatal.
 */
package app.bridge;

import app.galretec.util.ApsLocator;
import app.diagnostics.DiagnosticsRecorder;
import app.engine.TaggedHolder;
import app.runtime.RuntimeSupport;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function0;

public final class DeviceKeyTask implements Runnable {
    public final int index;
    public final MethodChannel.Result callback;
    public final TaggedHolder provider;
    public final String name;

    public DeviceKeyTask(int i, TaggedHolder taggedHolder, String str, MethodChannel.Result methodResult) {
        this.index = i;
        this.callback = methodResult;
        this.provider = taggedHolder;
        this.name = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.index) {
            case 0:
                String str = "bririlor/entitlement#ensureDeviceKey";
                MethodChannel.Result methodResult = this.callback;
                // DeviceKeyAction catches its own errors, so the catch below gets only what
                // escapes it, such as a throw while posting its reply.
                Function0 action = new DeviceKeyAction(0, this.provider, this.name, methodResult);
                try {
                    action.invoke();
                } catch (Throwable th) {
                    // Fatal throwables are recorded with a null third argument and rethrown to the
                    // running thread, with no reply to the result.
                    if (RuntimeSupport.isFatalError(th)) {
                        DiagnosticsRecorder.recordCrash(th, str, null);
                        throw th;
                    }
                    DiagnosticsRecorder.recordCaught(str, th);
                    try {
                        // The reply uses ENTITLEMENT_ENSURE_DEVICE_KEY_FAILED with the throwable,
                        // and only after the error has been recorded.
                        ApsLocator.reportFailure(methodResult, "ENTITLEMENT_ENSURE_DEVICE_KEY_FAILED", th);
                    } catch (Throwable th2) {
                        if (!RuntimeSupport.isFatalError(th2)) {
                            DiagnosticsRecorder.recordCaught(str, th2);
                            // A non-fatal failure while reporting is only logged, and the switch
                            // exits, so the result may be left without an answer.
                            break;
                        } else {
                            DiagnosticsRecorder.recordCrash(th2, str, null);
                            throw th2;
                        }
                    }
                }
                break;
            default:
                String str2 = "bririlor/entitlement#deleteDeviceKey";
                MethodChannel.Result methodResult2 = this.callback;
                // Mode 1 of DeviceKeyAction, handled the same way as mode 0 but with the delete
                // tag and ENTITLEMENT_DELETE_DEVICE_KEY_FAILED.
                Function0 action2 = new DeviceKeyAction(1, this.provider, this.name, methodResult2);
                try {
                    action2.invoke();
                } catch (Throwable th4) {
                    if (RuntimeSupport.isFatalError(th4)) {
                        DiagnosticsRecorder.recordCrash(th4, str2, null);
                        throw th4;
                    }
                    DiagnosticsRecorder.recordCaught(str2, th4);
                    try {
                        ApsLocator.reportFailure(methodResult2, "ENTITLEMENT_DELETE_DEVICE_KEY_FAILED", th4);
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
