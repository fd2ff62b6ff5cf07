// Stand-in for a piece of AndroidX core's auto-scroll helper (its animation state), whose private
// internals the served androidx.core artifact does not expose.
package autoscroll;

import android.view.View;
import android.widget.ListView;

/** Scrolls listView while the target view is touched near its edge. */
public class AutoScroller {
    public View view;
    public ListView listView;
    public final ScrollAnimator animator = new ScrollAnimator();
    public boolean animating;
    public boolean needsReset;
    public boolean needsCancel;

    /** Whether the list can still scroll in the animator's direction. */
    public boolean shouldAnimate() {
        int direction = (int) Math.signum(animator.deltaY);
        return direction != 0 && listView != null && listView.canScrollList(direction);
    }
}
