// Stand-in for a piece of the closed AMap location SDK (its system Wi-Fi service interface), which no registry here serves.
package wifisource;

import app.media.worker.LooperHolder;
import wifidata.WifiInfoData;

import java.util.List;

/** The system Wi-Fi as the engine sees it (see app.hardware.WifiProvider). */
public interface WifiSource {
    int getWifiStandard();

    boolean registerScanReceiver(ScanCallback callback, LooperHolder looperHolder);

    boolean isWifiEnabled2();

    WifiInfoData getWifiInfo();

    List getScanResults2();

    boolean unregisterScanReceiver(ScanCallback callback);

    boolean isScanAlwaysAvailable2();

    boolean startWifiScan();
}
