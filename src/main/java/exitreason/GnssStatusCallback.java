// Stand-in for a piece of the closed AMap location SDK (GnssProvider's system callbacks), which no registry here serves.
package exitreason;

import android.location.GnssStatus;

import app.hardware.GnssProvider;
import app.gnssdata.GnssSatellite;
import app.location2.SatelliteListener;
import com.google.crypto.tink.shaded.protobuf.r0_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the system GNSS status to the provider's satellite listener: start, stop, first fix, and
 * per status the satellites used in the fix with their average carrier-to-noise density; every
 * status also goes to the engine's satellite cache.
 */
public final class GnssStatusCallback extends GnssStatus.Callback {
    public final GnssProvider provider;

    public GnssStatusCallback(GnssProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onStarted() {
        SatelliteListener listener = provider.satelliteCallback;
        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    public void onStopped() {
        SatelliteListener listener = provider.satelliteCallback;
        if (listener != null) {
            listener.onStopped();
        }
    }

    @Override
    public void onFirstFix(int ttffMillis) {
        SatelliteListener listener = provider.satelliteCallback;
        if (listener != null) {
            listener.onFirstFix(ttffMillis);
        }
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        List<GnssSatellite> all = new ArrayList<>();
        List<GnssSatellite> used = new ArrayList<>();
        float cn0Sum = 0f;
        for (int i = 0; i < status.getSatelliteCount(); i++) {
            GnssSatellite satellite = new GnssSatellite();
            satellite.constellation = status.getConstellationType(i);
            satellite.svid = status.getSvid(i);
            satellite.cn0 = status.getCn0DbHz(i);
            satellite.usedInFix = status.usedInFix(i);
            satellite.azimuth = status.getAzimuthDegrees(i);
            satellite.elevation = status.getElevationDegrees(i);
            all.add(satellite);
            if (satellite.usedInFix) {
                used.add(satellite);
                cn0Sum += satellite.cn0;
            }
        }
        if (r0_2.d != null) {
            r0_2.d.getSatelliteCache().updateStatus(all);
        }
        SatelliteListener listener = provider.satelliteCallback;
        if (listener == null) {
            return;
        }
        listener.onSatelliteChanged(status.getSatelliteCount(), used.isEmpty() ? 0f : cn0Sum / used.size(), used);
    }
}
