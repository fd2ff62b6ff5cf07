/*
 * Kotlin three-argument callback that turns frame counters into a FramesProgress event for one
 * session and hands it to JobManager.notifyListeners.
 */
package app.transcode;

import kotlin.Unit;

import kotlin.jvm.functions.Function3;

public final class StatsCallback implements Function3 {
    public final JobManager recorder;
    public final EncodeSession session;

    public StatsCallback(JobManager recorder, EncodeSession session) {
        this.recorder = recorder;
        this.session = session;
    }

    public final Object invoke(Object first, Object second, Object third) {
        // Arguments arrive as boxed Longs in the order framesRead, encoded, wallMs, and any other
        // type throws ClassCastException.
        long framesRead = ((Long) first).longValue();

        long encoded = ((Long) second).longValue();
        long wallMs = ((Long) third).longValue();

        // The event's id is the name of the session's codec owner.
        String id = this.session.getCodecOwner().getName();
        FramesProgress progress = new FramesProgress(id, framesRead, encoded, wallMs);
        JobManager.notifyListeners(this.session, progress, false);

        return Unit.INSTANCE;
    }
}
