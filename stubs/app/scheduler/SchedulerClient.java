// Stand-in for a piece of the closed AMap location SDK (a scheduler's client), which no registry here serves.
package app.scheduler;

import app.engine.TaggedHolder;

/** Runs its work on the handler it gets once its worker looper runs. */
public final class SchedulerClient {
    public TaggedHolder handler;
}
