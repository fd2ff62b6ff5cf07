package app.transcode;

import app.runtime.ResultCallback;

import app.gnss.GnssResult;

/**
 * Job contract: run produces a GnssResult, and isFinished reports completion.
 */
public interface EncodeTask {
    public abstract boolean isFinished();

    public abstract GnssResult run();

    public abstract void setOutput(ResultCallback p);
}
