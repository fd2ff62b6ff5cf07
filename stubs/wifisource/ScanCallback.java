// Stand-in for a piece of the closed AMap location SDK (its Wi-Fi scan listener), which no registry here serves.
package wifisource;

import java.util.List;

/** Receives each Wi-Fi scan; cacheOnly marks results the system had cached rather than scanned anew. */
public interface ScanCallback {
    void onWifiScanResults(List wifis, boolean cacheOnly);
}
