package app.transcode;

public interface MediaSource {
    public abstract String getName();

    public abstract boolean isEnabled();

    /** The request as JSON: a repeat submission joins the job only when this matches. */
    public abstract String getConfig();

    public abstract String getOutputPath();

    public abstract ContentType getOperation();

    /**
     * Builds an EncodeTask from the given FrameOutputManager.
     */
    public abstract EncodeTask createJob(FrameOutputManager p);

    public abstract String getDescription();

    /** The job id, as getName gives it. */
    public default String jobId() {
        return getName();
    }

    /** The op, as getOperation gives it. */
    public default ContentType op() {
        return getOperation();
    }
}
