/*
 * A fixed set of request outcome codes; each status LocationFixJob passes to finish is one of
 * them.
 */
package app.location;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class LocationStatus {

    public static final Set STATUSES = SetsKt.setOf(new String[]{"ok", "not_cn", "timeout", "source_error", "permission",
            "service_disabled", "write_failed", "cancelled"});
}
