package app.storage;

/**
 * Two plain public flags with no synchronization; callers coordinate access themselves.
 */
public final class LocationFlags {
    public boolean enabled;
    public boolean ready;
}
