// Stand-in for a piece of the closed AMap location SDK (its phone and cell service), which no registry here serves.
package app.telephony;

import app.cellapi.CellScanCallback;
import app.media.worker.LooperHolder;

import java.util.List;

/** The phone's radio as the engine sees it (see app.hardware.PhoneState). */
public interface PhoneInfoSource {
    String getOperator();

    /** Whether the SIM is ready. */
    boolean isSimReady();

    /** Asks the radio for fresh cells when the SIM is ready; whether it asked. */
    boolean startScan();

    /** Hands the cells last read to the cell listeners. */
    void notifyRead();

    int getSignalLevel();

    /** Adds a cell listener; whether the phone's updates are listened to. */
    boolean onCellUpdate(CellScanCallback listener, LooperHolder looperHolder);

    /** Removes a cell listener. */
    boolean isCellValid(CellScanCallback listener);

    List getCellList();

    int getNetworkType();

    int getCellCount();
}
