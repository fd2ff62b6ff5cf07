// Stand-in for a piece of the closed AMap location SDK (its uploads), which no registry here serves.
package upload;

import stats.EventCounter;

/** Sends the pending log uploads; here it counts each round for the statistics. */
public class UploadManager {
    public volatile long lastUpload;

    public void upload() {
        lastUpload = System.currentTimeMillis();
        EventCounter.increment("upload");
    }
}
