// Stand-in for a piece of the closed AMap location SDK (GnssProvider's system callbacks), which no registry here serves.
package app.hardware;

import android.location.GnssNavigationMessage;

import app.observe.SubscriptionTracker;

/** Hands each GNSS navigation message to the subscribers of the provider's tracker. */
public final class NavigationCallback extends GnssNavigationMessage.Callback {
    public final GnssProvider provider;

    public NavigationCallback(GnssProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onGnssNavigationMessageReceived(GnssNavigationMessage message) {
        SubscriptionTracker tracker = provider.navigationCallback;
        if (tracker != null) {
            tracker.dispatch(message);
        }
    }
}
