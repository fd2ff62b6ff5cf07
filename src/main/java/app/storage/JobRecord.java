// Stand-in for a piece of the closed AMap location SDK (its network location request context),
// which no registry here serves. It lives beside the code because it names the engine's classes.
package app.storage;

import android.os.SystemClock;

import app.cell.CellInfo;
import app.engine.TaggedHolder;
import app.media.worker.LooperHolder;
import app.scan.ScanSnapshot;
import com.google.crypto.tink.shaded.protobuf.r0_2;

import java.util.ArrayList;
import java.util.List;

/**
 * One network location request: it starts a Wi-Fi and a cell scan with a timeout each and
 * collects what arrives in its snapshot. readyFlags: 2 cells arrived, 4 Wi-Fi arrived, 8 the
 * Wi-Fi scan ended, 16 the cell scan ended.
 */
public final class JobRecord {
    /** How long a scan may take before its timeout task ends it (ms). */
    public static final long SCAN_TIMEOUT_MS = 3000L;

    /** The pending Wi-Fi timeout: holder is the handler and task pair ScanTimeoutTask cancels. */
    public static final class Timeout {
        public Object holder;
    }

    public final ScanSnapshot snapshot = new ScanSnapshot();
    public final TaggedHolder handler;
    public final Timeout wifiTimeout = new Timeout();
    public long lastWifiScanTime;
    public long lastWifiRetry;
    public int readyFlags;
    public boolean wifiScanPending;
    public boolean cellScanPending;
    public boolean active;

    public JobRecord(LooperHolder looper) {
        this.handler = r0_2.c.a(looper, null);
    }

    /** Starts both scans, each ended by its timeout task if its results do not come first. */
    public void startScan() {
        active = true;
        if (!wifiScanPending && r0_2.d.f().startWifiScan()) {
            wifiScanPending = true;
            ScanTimeoutTask task = new ScanTimeoutTask(this, 2);
            TaggedHolder timeout = new TaggedHolder(TaggedHolder.PAIR);
            timeout.extra = handler;
            timeout.value = task;
            wifiTimeout.holder = timeout;
            handler.postDelayed(task, SCAN_TIMEOUT_MS);
        }
        if (!cellScanPending && r0_2.d.e().startScan()) {
            cellScanPending = true;
            handler.postDelayed(new ScanTimeoutTask(this, 1), SCAN_TIMEOUT_MS);
        }
    }

    /** Asks for another Wi-Fi scan after an empty one. */
    public void retryWifiScan() {
        r0_2.d.f().startWifiScan();
    }

    public void finishWifiScan(boolean noResults) {
        readyFlags |= 8;
    }

    public void finishCellScan() {
        readyFlags |= 16;
    }

    /** Keeps the serving cell of a cell list (the first registered one). */
    public void updateCells(List cells) {
        cellScanPending = false;
        if (cells == null) {
            return;
        }
        for (Object item : cells) {
            if (item instanceof CellInfo && ((CellInfo) item).registered) {
                snapshot.cell = (CellInfo) item;
                return;
            }
        }
    }

    /** Uses the access points of the system's last scan when no fresh scan came. */
    public void applyWifiHistory() {
        List results = r0_2.d.f().getScanResults2();
        snapshot.wifiList = results != null ? new ArrayList(results) : new ArrayList();
        snapshot.wifiTime = SystemClock.elapsedRealtime();
    }
}
