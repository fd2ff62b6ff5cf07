// Stand-in for a piece of the closed AMap location SDK (its phone and cell service), which no registry here serves.
package app.cellapi;

import java.util.List;

/** A listener of the phone's cells: their signal levels, each fresh cell list, and idle turns. */
public interface CellScanCallback {
    /** The signal levels of the GSM, WCDMA and LTE networks (99: unknown). */
    void onSignalChanged(int gsm, int wcdma, int lte);

    void onScanResults(List cells);

    void onIdle();
}
