// Stand-in for a piece of the closed AMap location SDK (the fence file downloader's state), which no
// registry here serves.
package fence;

import app.engine.TaggedHolder;

/** Whether a fence file download runs, and the name of the last file downloaded. */
public final class FenceDownloader {
    public volatile boolean downloading;
    public volatile Object lastFile;
    public TaggedHolder handler;
}
