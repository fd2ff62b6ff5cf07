/*
 * Turns a throwable into a channel reply whose shape is picked by index. Mode 0 answers success
 * with a map holding ok=false. Modes 1 to 3, mode 7 and any other index answer error with a fixed
 * code and a message built from the throwable. Modes 4 to 6 let RuntimeSupport.describeKeyFailure
 * choose the code, message and details.
 */
package app.bridge;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import app.runtime.RuntimeSupport;
import app.runtime.DeviceKeyError;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function0;

import java.util.Map;

public final class ErrorReporter implements Function0 {
    public final int index;
    public final MethodChannel.Result callback;
    public final Throwable error;

    public ErrorReporter(Throwable th, MethodChannel.Result methodResult, int i) {
        this.index = i;
        this.error = th;
        this.callback = methodResult;
    }

    /**
     * Sets the same fields as the other constructor; only the argument order differs.
     */
    public ErrorReporter(MethodChannel.Result methodResult, Throwable th, int i) {
        this.index = i;
        this.callback = methodResult;
        this.error = th;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                // The reason reads like "worker_error: IOException: disk full"; a null message
                // appears as the text null.
                Map map = MapsKt.mapOf(new Pair("ok", Boolean.FALSE), new Pair("reason", "worker_error: " + this.error.getClass().getSimpleName() + ": " + this.error.getMessage()));
                this.callback.success(map);
                break;
            case 1:
                String message = this.error.getMessage();
                // A missing message falls back to fixed text, so this error always carries a
                // message.
                if (message == null) {
                    message = "Unknown login start failure";
                }
                this.callback.error("CLAUDE_LOGIN_START_FAILED", message, null);
                break;
            case 2:
                // Modes 2 and 3 start with the simple class name, so the message string is never
                // null even when getMessage returns null.
                this.callback.error("DIAG_INCIDENT_ERR", this.error.getClass().getSimpleName() + ": " + this.error.getMessage(), null);
                break;
            case 3:
                this.callback.error("DIAG_CLEAR_ERR", this.error.getClass().getSimpleName() + ": " + this.error.getMessage(), null);
                break;
            case 4:
                // Modes 4, 5 and 6 use the same mapping; DeviceKeyAction uses 4 for ensure
                // failures and 6 for delete failures.
                DeviceKeyError keyError = RuntimeSupport.describeKeyFailure(this.error);
                this.callback.error(keyError.getCode(), keyError.getMessage(), keyError.getDetails());
                break;
            case 5:
                DeviceKeyError keyError2 = RuntimeSupport.describeKeyFailure(this.error);
                this.callback.error(keyError2.getCode(), keyError2.getMessage(), keyError2.getDetails());
                break;
            case 6:
                DeviceKeyError keyError3 = RuntimeSupport.describeKeyFailure(this.error);
                this.callback.error(keyError3.getCode(), keyError3.getMessage(), keyError3.getDetails());
                break;
            case 7:
                MethodChannel.Result methodResult = this.callback;
                String message2 = this.error.getMessage();
                // Here the message is passed unchanged and may be null.
                methodResult.error("STORAGE_SIZES_ERR", message2, null);
                break;
            // Any index outside 0 to 7 reports a storage delete error.
            default:
                MethodChannel.Result methodResult2 = this.callback;
                String message3 = this.error.getMessage();
                methodResult2.error("STORAGE_DELETE_ERR", message3, null);
                break;
        }
        return Unit.INSTANCE;
    }
}
