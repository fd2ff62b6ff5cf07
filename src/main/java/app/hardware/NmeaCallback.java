// Stand-in for a piece of the closed AMap location SDK (GnssProvider's system callbacks), which no registry here serves.
package app.hardware;

import android.location.OnNmeaMessageListener;

import app.location2.NmeaListener;

/** Hands each NMEA sentence of the system to the provider's NMEA listener. */
public final class NmeaCallback implements OnNmeaMessageListener {
    public final GnssProvider provider;

    public NmeaCallback(GnssProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onNmeaMessage(String message, long timestamp) {
        NmeaListener listener = provider.nmeaCallback;
        if (listener != null) {
            listener.onNmeaReceived(timestamp, message);
        }
    }
}
