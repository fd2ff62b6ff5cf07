// Stand-in for a piece of the closed AMap location SDK (its Bluetooth scan service), which no registry here serves.
package app.ble;

import app.media.worker.LooperHolder;
import app.scan.ScanResult;

/** Bluetooth discovery as the engine sees it (see app.hardware.BleProvider). */
public interface BleScanner {
    /** Adds a discovery request and starts a discovery; whether one runs. */
    boolean canHandleScan(ScanRequest request, LooperHolder looperHolder);

    /** Adds a listener of found devices. */
    boolean canHandleResult(ScanResult listener, LooperHolder looperHolder);

    boolean isScanning();

    /** Removes a listener of found devices. */
    boolean isAccepted(ScanResult listener);

    /** Removes a discovery request; the discovery stops with the last one. */
    boolean shouldScan(ScanRequest request);

    boolean isEnabled();

    /** Whether the app may scan (Bluetooth scan permission). */
    boolean isReady();
}
