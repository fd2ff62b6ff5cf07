// Stand-in for a piece of the closed AMap location SDK (its phone and cell service), which no
// registry here serves.
package app.hardware;

import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellInfoCdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.callbacks.CellInfoCallback;
import app.callbacks.SignalCallback;
import app.cell.CdmaCell;
import app.cell.CellInfo;
import app.cell.GsmCell;
import app.cell.LteCell;
import app.cell.NrCell;
import app.cell.WcdmaCell;
import app.cellapi.CellScanCallback;
import app.media.worker.LooperHolder;
import app.system.SystemServices;
import app.telephony.PhoneInfoSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's radio: the cell listeners get the signal levels (through signalCallback) and each
 * fresh cell list (through cellInfoCallback, API 29+).
 */
public final class PhoneState implements PhoneInfoSource {
    public long lastUpdate;
    public boolean newApiEnabled;
    public TelephonyManager telephonyManager;
    public String simInfo;
    public CellInfoCallback cellInfoCallback;
    public SignalCallback signalCallback;
    public final CopyOnWriteArrayList<CellScanCallback> listeners = new CopyOnWriteArrayList<>();
    public volatile int signalLevel = 99;
    public volatile List<CellInfo> cells = new ArrayList<>();

    @Override
    public String getOperator() {
        return telephonyManager == null ? null : telephonyManager.getNetworkOperator();
    }

    @Override
    public boolean isSimReady() {
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * From API 29 the fresh cells come through cellInfoCallback; before it they are read at once.
     * Either way the cell listeners get them.
     */
    @Override
    public boolean startScan() {
        if (!isSimReady() || !SystemServices.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            return false;
        }
        if (cellInfoCallback == null) {
            updateCells(telephonyManager.getAllCellInfo());
        } else {
            telephonyManager.requestCellInfoUpdate(SystemServices.getExecutor(), cellInfoCallback);
        }
        return true;
    }

    @Override
    public void notifyRead() {
        for (CellScanCallback listener : listeners) {
            listener.onScanResults(cells);
        }
    }

    @Override
    public int getSignalLevel() {
        return signalLevel;
    }

    @Override
    public boolean onCellUpdate(CellScanCallback listener, LooperHolder looperHolder) {
        listeners.addIfAbsent(listener);
        if (telephonyManager == null || signalCallback == null) {
            return false;
        }
        telephonyManager.listen(signalCallback, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        return true;
    }

    @Override
    public boolean isCellValid(CellScanCallback listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && telephonyManager != null && signalCallback != null) {
            telephonyManager.listen(signalCallback, PhoneStateListener.LISTEN_NONE);
        }
        return true;
    }

    @Override
    public List getCellList() {
        if (telephonyManager != null && SystemServices.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            keepCells(telephonyManager.getAllCellInfo());
        }
        return cells;
    }

    @Override
    public int getNetworkType() {
        return telephonyManager == null ? 0 : telephonyManager.getDataNetworkType();
    }

    @Override
    public int getCellCount() {
        return cells.size();
    }

    /** Keeps the radio's fresh cells and hands them to the listeners. */
    public void updateCells(List<android.telephony.CellInfo> infos) {
        keepCells(infos);
        notifyRead();
    }

    /** Keeps the radio's cells as the engine's cell beans. */
    void keepCells(List<android.telephony.CellInfo> infos) {
        List<CellInfo> converted = new ArrayList<>();
        if (infos != null) {
            for (android.telephony.CellInfo info : infos) {
                CellInfo cell = convert(info);
                if (cell != null) {
                    converted.add(cell);
                }
            }
        }
        cells = converted;
        lastUpdate = System.currentTimeMillis();
    }

    static CellInfo convert(android.telephony.CellInfo info) {
        CellInfo cell;
        if (info instanceof CellInfoGsm) {
            CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
            GsmCell gsm = new GsmCell();
            gsm.areaCode = id.getLac();
            gsm.cellId = id.getCid();
            gsm.invalid = id.getCid() == Integer.MAX_VALUE;
            gsm.signalLevel = ((CellInfoGsm) info).getCellSignalStrength().getDbm();
            cell = gsm;
        } else if (info instanceof CellInfoWcdma) {
            CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
            WcdmaCell wcdma = new WcdmaCell();
            wcdma.areaCode = id.getLac();
            wcdma.cellId = id.getCid();
            wcdma.invalid = id.getCid() == Integer.MAX_VALUE;
            wcdma.signalLevel = ((CellInfoWcdma) info).getCellSignalStrength().getDbm();
            cell = wcdma;
        } else if (info instanceof CellInfoLte) {
            CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
            LteCell lte = new LteCell();
            lte.areaCode = id.getTac();
            lte.cellId = id.getCi();
            lte.invalid = id.getCi() == Integer.MAX_VALUE;
            lte.signalLevel = ((CellInfoLte) info).getCellSignalStrength().getDbm();
            cell = lte;
        } else if (info instanceof CellInfoCdma) {
            CdmaCell cdma = new CdmaCell();
            cdma.networkId = ((CellInfoCdma) info).getCellIdentity().getNetworkId();
            cdma.baseStationId = ((CellInfoCdma) info).getCellIdentity().getBasestationId();
            cdma.signalLevel = ((CellInfoCdma) info).getCellSignalStrength().getDbm();
            cell = cdma;
        } else if (Build.VERSION.SDK_INT >= 29 && info instanceof CellInfoNr) {
            CellIdentityNr id = (CellIdentityNr) ((CellInfoNr) info).getCellIdentity();
            NrCell nr = new NrCell();
            nr.areaCode = id.getTac();
            nr.cellId = id.getNci();
            nr.invalid = id.getNci() == Long.MAX_VALUE;
            nr.signalLevel = ((CellInfoNr) info).getCellSignalStrength().getDbm();
            cell = nr;
        } else {
            return null;
        }
        cell.registered = info.isRegistered();
        cell.timestamp = info.getTimeStamp();
        return cell;
    }
}
