// Stand-in for a piece of the closed AMap location SDK (its location cache trigger), which no registry here serves.
package app.config;

import app.engine.TaggedHolder;

/** A task posted once on its scheduler after a delay; armed while it is queued. */
public final class DelayedTrigger {
    public boolean armed;
    public TaggedHolder scheduler;
    public Runnable task;
}
