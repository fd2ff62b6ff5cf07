/*
 * Fixed ScanConfig with a 3000 ms interval, priority 2, and a result callback that ignores every
 * result.
 */
package app.storage;

import app.scanapi.ScanConfig;

import java.util.List;

public final class DefaultScanConfig implements ScanConfig {
    @Override
    public long getIntervalMillis() { return 3000L; }

    @Override
    public int getPriority() { return 2; }

    @Override
    public void onScanResult(int resultCode, List results) {}
}
