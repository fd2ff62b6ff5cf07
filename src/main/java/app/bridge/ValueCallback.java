/*
 * Holds a target object and a flag and acts on them by index. In modes 0 and 1 it answers a
 * channel result with the flag as a Boolean. For any other index it asks a ProxyEnvironment for a
 * network proxy using the flag.
 */
package app.bridge;

import kotlin.Unit;
import app.runtime.ProxyEnvironment;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function0;

public final class ValueCallback implements Function0 {
    public final int index;
    public final Object target;
    public final boolean flag;

    public ValueCallback(Object obj, boolean z, int i) {
        this.index = i;
        this.target = obj;
        this.flag = z;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                ((MethodChannel.Result) this.target).success(Boolean.valueOf(this.flag));
                break;
            case 1:
                ((MethodChannel.Result) this.target).success(Boolean.valueOf(this.flag));
                break;
            default:
                // Only this branch returns the call's own value instead of Unit. The target must
                // be a ProxyEnvironment here, and a MethodChannel.Result in the other two
                // branches, or the cast throws.
                return ((ProxyEnvironment) this.target).findNetworkProxy(this.flag);
        }
        return Unit.INSTANCE;
    }
}
