// Stand-in for a piece of the closed AMap location SDK (its BLE scanner), which no registry here serves.
package ble;

import android.os.Handler;

/** A running LE scan: when its last result came, its helper and the handler its watchdog runs on. */
public class BleScanner {
    public volatile boolean running;
    public volatile long lastResultTime;
    public BleScanHelper helper;
    public Handler handler;
}
