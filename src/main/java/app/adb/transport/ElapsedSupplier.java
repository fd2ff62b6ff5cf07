/*
 * Adapts the host's checkGate call into a Kotlin no-argument supplier that uses the timeout
 * captured at construction. Both mode values forward the same call with the same timeout.
 */
package app.adb.transport;

import kotlin.jvm.functions.Function0;

public final class ElapsedSupplier implements Function0 {
    public final int mode;
    public final long timeoutMs;
    public final PhoneHost host;

    public ElapsedSupplier(PhoneHost host, long j, int i) {
        this.mode = i;
        this.host = host;
        this.timeoutMs = j;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return this.host.checkGate(this.timeoutMs);
            default:
                return this.host.checkGate(this.timeoutMs);
        }
    }
}
