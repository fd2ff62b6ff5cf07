package app.transcode;

public interface MediaSource {
    public abstract String getName();

    public abstract boolean isEnabled();

    public abstract String getMimeType();

    public abstract ContentType getConfig();

    /**
     * Builds an EncodeTask from the given FrameOutputManager.
     */
    public abstract EncodeTask createJob(FrameOutputManager p);

    public abstract String getDescription();
}
