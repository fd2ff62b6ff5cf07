package app.observe;

import app.media.worker.LooperHolder;
import app.sensor.SceneHolder;
import app.storage.TrackerBinding;
import app.subscription.Binding;
import app.subscription.SubscriptionSource;

import com.google.crypto.tink.shaded.protobuf.r0_2;

/**
 * 内部订阅跟踪器
 * 有订阅者时注册导航电文回调，订阅者清空后注销。
 */
public final class SubscriptionTracker extends SubscriptionSource {

    @Override
    public final Binding createBinding(Object owner, LooperHolder looper) {
        // The owner must be a SubscriptionTracker, or the cast throws.
        return new TrackerBinding((SubscriptionTracker) owner, looper, 4);
    }

    @Override
    public final void onActiveChanged() {
        int subscriberCount = getSubscriberCount();

        // registered takes the result of requestNavigationMessageUpdates, so a failed request is
        // tried again on the next change that still has subscribers.
        if (subscriberCount > 0 && !registered) {
            // 有订阅者且未注册：注册导航电文回调
            registered = SceneHolder.INSTANCE.requestNavigationMessageUpdates(this, r0_2.j);
        } else if (subscriberCount == 0 && registered) {
            // 无订阅者且已注册：注销导航电文回调
            registered = false;
            // The flag is cleared before the navigation messages are removed.
            SceneHolder.INSTANCE.removeNavigationMessageUpdates(this);
        }
    }
}
