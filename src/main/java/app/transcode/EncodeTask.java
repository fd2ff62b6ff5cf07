package app.transcode;

import app.runtime.ResultCallback;

import app.encoder.FrameResult;

/**
 * Job contract: run produces a FrameResult, and isFinished reports completion.
 */
public interface EncodeTask {
    public abstract boolean isFinished();

    public abstract FrameResult run();

    public abstract void setOutput(ResultCallback p);

    /** Asks the job to stop, as isFinished does; false once it has finished. */
    public default boolean requestCancel() {
        return isFinished();
    }
}
