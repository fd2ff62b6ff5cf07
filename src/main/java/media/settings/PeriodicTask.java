/*
 * Base for scheduled tasks that subclasses complete by implementing execute. Fields hold the
 * enabled and paused flags, an interval defaulting to 86400000 ms (one day), a 10000 ms timeout
 * and the last run time.
 */
package media.settings;

import app.location.cached.CachedAmapLocation;

public abstract class PeriodicTask {

    public final int kind;

    public boolean enabled;
    public int intervalMs = 86400000;
    public int timeoutMs = 10000;

    public long lastRunMs;

    public boolean paused;

    public PeriodicTask(int kind) {
        this.kind = kind;
    }

    public abstract void execute(CachedAmapLocation cachedLocation);

}
