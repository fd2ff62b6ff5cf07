// Stand-in for a piece of the closed AMap location SDK (its phone callbacks), which no registry here serves.
package app.callbacks;

import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import app.hardware.PhoneState;

import java.util.List;

/** Takes the fresh cells that PhoneState asked the radio for. */
public final class CellInfoCallback extends TelephonyManager.CellInfoCallback {
    public final PhoneState state;
    public final int kind;

    public CellInfoCallback(PhoneState state, int kind) {
        this.state = state;
        this.kind = kind;
    }

    @Override
    public void onCellInfo(List<CellInfo> cellInfo) {
        state.updateCells(cellInfo);
    }
}
