// Stand-in for a piece of the closed AMap location SDK (its subscriptions), which no registry here serves.
package app.subscription;

import app.media.worker.LooperHolder;

import java.util.concurrent.CopyOnWriteArrayList;

/** A source of events with subscribers; it is told whenever their number changes. */
public abstract class SubscriptionSource {
    public boolean registered;
    private final CopyOnWriteArrayList<Binding> bindings = new CopyOnWriteArrayList<>();

    public abstract Binding createBinding(Object owner, LooperHolder looper);

    public abstract void onActiveChanged();

    public final int getSubscriberCount() {
        return bindings.size();
    }

    /** Hands one event to every subscriber. */
    public final void dispatch(Object event) {
        for (Binding binding : bindings) {
            binding.deliver(event);
        }
    }
}
