/*
 * Runs one of two device-key operations for the entitlement channel, chosen by index: 0 loads or
 * creates a key for the alias, and any other value deletes the alias entry from the key store.
 * Each mode takes its DeviceKeyManager from the TaggedHolder's first slot. Neither mode answers
 * the result on the calling thread: success or failure is posted to the main thread, with errors
 * shaped by ErrorReporter mode 4 or 6.
 */
package app.bridge;

import kotlin.Unit;
import app.engine.TaggedHolder;
import app.runtime.RuntimeSupport;
import app.runtime.DeviceKeyManager;
import app.runtime.RequestOp;
import app.runtime.StatusCallbackTask;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function0;

import java.util.Map;

public final class DeviceKeyAction implements Function0 {
    public final int index;
    public final TaggedHolder provider;
    public final String alias;
    public final MethodChannel.Result callback;

    public DeviceKeyAction(int i, TaggedHolder taggedHolder, String str, MethodChannel.Result methodResult) {
        this.index = i;
        this.provider = taggedHolder;
        this.alias = str;
        this.callback = methodResult;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                TaggedHolder taggedHolder = this.provider;
                MethodChannel.Result result = this.callback;
                try {
                    // A value that is not a DeviceKeyManager throws here and is reported like any other
                    // failure.
                    DeviceKeyManager checker = (DeviceKeyManager) taggedHolder.first;
                    String str2 = this.alias;
                    // A null alias is treated as the empty string, in both modes.
                    if (str2 == null) {
                        str2 = "";
                    }
                    Map map = checker.loadOrCreateDeviceKey(str2);
                    // The loaded or created key map is sent back through ResultCallbackTask mode
                    // 11.
                    RuntimeSupport.postToMain("bririlor/entitlement#ensureDeviceKey", new ResultCallbackTask(result, map, 11));
                } catch (Throwable th) {
                    // ErrorReporter mode 4 lets RuntimeSupport.describeKeyFailure pick the error
                    // code, message and details.
                    RuntimeSupport.postToMain("bririlor/entitlement#ensureDeviceKey", new ErrorReporter(th, result, 4));
                }
                break;
            default:
                TaggedHolder taggedHolder2 = this.provider;
                MethodChannel.Result result2 = this.callback;
                try {
                    DeviceKeyManager checker2 = (DeviceKeyManager) taggedHolder2.first;
                    String str4 = this.alias;
                    if (str4 == null) {
                        str4 = "";
                    }
                    // The alias must match the manager's pattern before anything is deleted. A
                    // mismatch, such as the empty string from a null alias if the pattern rejects
                    // it, throws IllegalArgumentException, and the catch below reports it like a
                    // key store failure.
                    if (!DeviceKeyManager.Companion.getALIAS_PATTERN().matches(str4)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    ((RequestOp) checker2.getKeyStoreProvider().invoke()).getKeyStore().deleteEntry(str4);
                    // The key store is reached through the provider function from
                    // getKeyStoreProvider; success is reported through StatusCallbackTask mode 1.
                    RuntimeSupport.postToMain("bririlor/entitlement#deleteDeviceKey", new StatusCallbackTask(result2, 1));
                } catch (Throwable th2) {
                    RuntimeSupport.postToMain("bririlor/entitlement#deleteDeviceKey", new ErrorReporter(th2, result2, 6));
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
