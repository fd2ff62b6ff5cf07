// Stand-in for a piece of the closed AMap location SDK (its phone callbacks), which no registry here serves.
package app.callbacks;

import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import app.cellapi.CellScanCallback;
import app.hardware.PhoneState;

import java.util.List;

/** Passes the phone's signal levels (GSM, WCDMA, LTE; 99 unknown) to PhoneState's cell listeners. */
public final class SignalCallback extends PhoneStateListener {
    public final PhoneState state;
    public final int kind;

    public SignalCallback(PhoneState state, int kind) {
        this.state = state;
        this.kind = kind;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        int gsm = 99;
        int wcdma = 99;
        int lte = 99;
        for (android.telephony.CellSignalStrength strength : signalStrength.getCellSignalStrengths()) {
            if (strength instanceof CellSignalStrengthGsm) {
                gsm = strength.getDbm();
            } else if (strength instanceof CellSignalStrengthWcdma) {
                wcdma = strength.getDbm();
            } else if (strength instanceof CellSignalStrengthLte) {
                lte = strength.getDbm();
            }
        }
        state.signalLevel = signalStrength.getLevel();
        for (CellScanCallback listener : state.listeners) {
            listener.onSignalChanged(gsm, wcdma, lte);
        }
    }
}
