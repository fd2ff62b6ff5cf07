package app.bridge;

import app.galretec.result.Unit;
import app.runtime.ProxyEnvironment;
import channel.MethodResult;
import functions.Task;

/**
 * For indices 0 and 1 target must be a MethodResult, otherwise a ProxyEnvironment; any other type
 * makes the cast throw.
 */
public final class ValueCallback implements Task {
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
                ((MethodResult) this.target).success(Boolean.valueOf(this.flag));
                break;
            case 1:
                ((MethodResult) this.target).success(Boolean.valueOf(this.flag));
                break;
            default:
                // Returns the proxy lookup result instead of Unit.
                return ((ProxyEnvironment) this.target).findNetworkProxy(this.flag);
        }
        return Unit.INSTANCE;
    }
}
