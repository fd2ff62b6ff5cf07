// Stand-in for a piece of the closed AMap location SDK (the navigation message collector's
// callback), which no registry here serves.
package sensor;

import android.location.GnssNavigationMessage;

import app.gnss.CollectionController;

/** Keeps the newest navigation message while its controller runs a full collection. */
public final class GnssNavigationListener extends GnssNavigationMessage.Callback {
    public final CollectionController controller;
    public volatile GnssNavigationMessage lastMessage;

    public GnssNavigationListener(CollectionController controller) {
        this.controller = controller;
    }

    @Override
    public void onGnssNavigationMessageReceived(GnssNavigationMessage message) {
        if (controller.started && !controller.paused && controller.fullCollect) {
            lastMessage = message;
        }
    }
}
