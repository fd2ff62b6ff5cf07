// Stand-in for the Flutter geolocator plugin's location update callback (a pub.dev plugin no Maven
// registry serves): its session, with the position and error callbacks, the client and the tracker.
package exitreason;

import android.location.Location;

public final class LocationUpdateCallback {
    public final Session session;
    public final Options options;

    public LocationUpdateCallback(Session session, Options options) {
        this.session = session;
        this.options = options;
    }

    public static final class Options {
        public final boolean useMslAltitude;

        public Options(boolean useMslAltitude) {
            this.useMslAltitude = useMslAltitude;
        }
    }

    public static final class Session {
        public PositionCallback positionCallback;
        public ErrorListener errorListener;
        public Client client;
        public Object callback;
        public Tracker tracker;
    }

    public interface PositionCallback {
        void onPosition(Location location);
    }

    public interface ErrorListener {
        void onError(int code);
    }

    public interface Client {
        void removeUpdates(Object callback);
    }

    public interface Tracker {
        void update(Location location);
    }
}
