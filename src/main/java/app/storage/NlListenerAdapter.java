/*
 * Routes cell scan callbacks to one of two owners chosen by kind: 0 treats owner as a JobRecord,
 * any other value as a CellListCache. For a JobRecord, signal changes update the stored cell's
 * level and scan results replace its cells and set bit 2 of readyFlags. Idle calls reload its
 * cells from PhoneInfoHolder while the record is active. For a CellListCache, callbacks store the
 * type codes or the cell list, submit samples unless the cache is dirty, and push back its
 * periodic task.
 */
package app.storage;

import android.os.SystemClock;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import app.cellapi.CellScanCallback;
import app.cell.CellInfo;
import app.cell.GsmCell;
import app.cell.WcdmaCell;
import app.device.AppUtils;
import app.engine.TaggedHolder;
import logging.Logger;
import app.observe.ReceiverBinding;
import app.config.BuildConfig;
import app.cellconfig.CellTypeCodes;
import app.scan.ScanSnapshot;
import app.sensor.PhoneInfoHolder;
import app.signal.CellListCache;

import java.util.List;

public final class NlListenerAdapter implements CellScanCallback {
    public final int kind;
    public final Object owner;

    public NlListenerAdapter(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onSignalChanged(int event, int status, int detail) {
        switch (this.kind) {
            case 0:
                if (((JobRecord) this.owner).snapshot.cell != null) {
                    long now = SystemClock.elapsedRealtime();
                    ScanSnapshot ctx = ((JobRecord) this.owner).snapshot;
                    // Update at most once a second unless the stored level is unknown (99).
                    if (now - ctx.lastSignalUpdate >= 1000L || ctx.cell.signalLevel == 99) {
                        CellInfo cell = ctx.cell;
                        if (!cell.frozen) {
                            // A GSM cell takes event and a WCDMA cell takes status. A value of 99
                            // in the chosen argument, or any other cell type, returns without
                            // touching lastSignalUpdate; a GSM cell with event 99 falls to the
                            // else branch and, not being WCDMA, returns there.
                            if (cell instanceof GsmCell && event != 99) {
                                cell.signalLevel = event;
                            } else {
                                if (!(cell instanceof WcdmaCell) || status == 99) {
                                    return;
                                }
                                cell.signalLevel = status;
                            }
                            ctx.lastSignalUpdate = SystemClock.elapsedRealtime();
                        }
                    }
                }
                return;

            default:
                CellListCache handler = (CellListCache) this.owner;
                CellTypeCodes config = (CellTypeCodes) handler.typeCodes;
                // The three arguments overwrite the cache's type codes before getCellList is read
                // for submission.
                config.gsm = event;
                config.wcdma = status;
                config.lte = detail;

                List items = handler.getCellList();
                if (!handler.dirty) {
                    AppUtils.submitSamples(items);
                }
                return;
        }
    }

    @Override
    public void onScanResults(List snapshots) {
        JobRecord ctx;
        switch (this.kind) {
            case 0:
                ctx = (JobRecord) this.owner;
                // An empty or null result is only logged; it is still passed to updateCells and
                // bit 2 is still set.
                if (snapshots == null || snapshots.size() == 0)
                    Logger.warn("nlcontext", "nl cell scan size = 0");

                ctx.updateCells(snapshots);
                ctx.readyFlags |= 2;
                return;

            default:
                ReceiverBinding.getInstance().onCells(snapshots);
                CellListCache handler = (CellListCache) this.owner;
                if (!handler.dirty) AppUtils.submitSamples(snapshots);

                handler.cellList = snapshots;
                handler.lastUpdateMs = SystemClock.elapsedRealtime();

                // On API 29 and above the periodic MaintenanceTask is pushed back to 15000 after
                // each result, with any pending post removed first so only one stays queued.
                if (handler.handlerHolder != null && BuildConfig.sdkInt() >= 29) {
                    TaggedHolder taggedHolder = (TaggedHolder) handler.handlerHolder;
                    taggedHolder.removeCallbacks((MaintenanceTask) handler.periodicTask);
                    taggedHolder.postDelayed((MaintenanceTask) handler.periodicTask, 15000L);
                }
                return;
        }
    }

    @Override
    public void onIdle() {
        switch (this.kind) {
            case 0:
                JobRecord record = (JobRecord) this.owner;
                if (record.active) {
                    r0_2.d.e();
                    List newList = PhoneInfoHolder.INSTANCE.getCellList();
                    record.updateCells(newList);
                }
                return;
            default:
        }
    }
}
