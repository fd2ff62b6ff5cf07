/*
 * Keeps the device's cell list cached for up to 20 seconds and tags the first registered, valid
 * cell with a radio type code. getCellList refreshes the list from PhoneInfoHolder when it is
 * missing or stale. It passes every result, cached or fresh, to ReceiverBinding, then sets the
 * type code from typeCodes. The listener, handler and periodic task fields are filled in by
 * SignalWrapper's constructor and used by its start and stop methods.
 */
package app.signal;

import app.cell.CellInfo;
import app.cell.GsmCell;
import app.cell.LteCell;
import app.cell.WcdmaCell;
import app.cellconfig.CellTypeCodes;
import app.sensor.PhoneInfoHolder;
import logging.Logger;
import app.observe.ReceiverBinding;

import android.os.SystemClock;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import java.util.List;

public final class CellListCache {

    /**
     * Time of the last refresh on the SystemClock.elapsedRealtime scale, so wall-clock changes do
     * not affect staleness.
     */
    public long lastUpdateMs;

    public boolean available;

    public Object handlerHolder;

    public Object typeCodes;

    public Object cellList;

    public Object cellListener;

    public Object phoneListener;

    public Object periodicTask;
    public boolean dirty;

    public final List getCellList() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // the cached list is reused for 20 seconds
        if (this.cellList == null || elapsedRealtime - this.lastUpdateMs > 20000L) {
            r0_2.d.e().getClass();
            this.cellList = PhoneInfoHolder.INSTANCE.getCellList();
            this.lastUpdateMs = elapsedRealtime;
            r0_2.d.e().notifyRead();
            Logger.debug("cellcl", "col getCellList from this");
        }
        List list = (List) this.cellList;
        // A null list is passed on as well, and the method then returns null.
        ReceiverBinding.getInstance().onCells(list);
        if (list != null) {
            // only the first registered, valid cell gets its type code
            for (CellInfo cell : (List<CellInfo>) list) {
                if (cell != null && cell.registered && !cell.invalid) {
                    int code;
                    if (cell instanceof GsmCell) {
                        code = ((CellTypeCodes) this.typeCodes).gsm;
                    } else if (cell instanceof WcdmaCell) {
                        code = ((CellTypeCodes) this.typeCodes).wcdma;
                    } else {
                        // A registered, valid cell of any other type ends the scan without a code
                        // being set.
                        if (!(cell instanceof LteCell)) {
                            return list;
                        }
                        code = ((CellTypeCodes) this.typeCodes).lte;
                    }
                    cell.typeCode = code;
                    return list;
                }
            }
        }
        return list;
    }
}
