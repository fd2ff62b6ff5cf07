package app.location;

import app.collections.Sets;

import java.util.Set;

public abstract class LocationStatus {

    /**
     * Known status strings; every status LocationFixJob passes to finish is listed here.
     */
    public static final Set STATUSES = Sets.setOf(new String[]{"ok", "not_cn", "timeout", "source_error", "permission",
            "service_disabled", "write_failed", "cancelled"});
}
