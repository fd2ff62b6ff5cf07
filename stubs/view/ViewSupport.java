// Stand-in for a piece of AndroidX core's view compatibility helpers (a cached reflected field), whose
// internals the served androidx.core artifact does not expose.
package view;

import java.lang.reflect.Field;

/** The reflected field the view helpers cache once looked up. */
public final class ViewSupport {
    public static Field reflectedField;

    private ViewSupport() {
    }
}
