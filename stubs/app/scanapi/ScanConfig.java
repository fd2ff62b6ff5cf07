// Stand-in for a piece of the closed AMap location SDK (its scan requests), which no registry here serves.
package app.scanapi;

import java.util.List;

/** A scan request: how often and how urgently to scan, and where its results go. */
public interface ScanConfig {
    long getIntervalMillis();

    int getPriority();

    void onScanResult(int resultCode, List results);
}
