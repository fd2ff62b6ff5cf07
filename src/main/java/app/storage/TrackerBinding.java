// Stand-in for a piece of the closed AMap location SDK (its subscription bindings), which no
// registry here serves.
package app.storage;

import app.media.worker.LooperHolder;
import app.observe.SubscriptionTracker;
import app.subscription.Binding;

/** A tracker subscribed to another source: each event is passed on to the tracker's own subscribers. */
public final class TrackerBinding extends Binding {
    public final int kind;

    public TrackerBinding(SubscriptionTracker owner, LooperHolder looper, int kind) {
        super(owner, looper);
        this.kind = kind;
    }

    @Override
    protected void onEvent(Object event) {
        ((SubscriptionTracker) owner).dispatch(event);
    }
}
