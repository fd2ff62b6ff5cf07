// Stand-in for a piece of the closed AMap location SDK (one fence file download), which no registry
// here serves.
package fence;

import download.Downloader;
import http.HttpRequest;

/**
 * Downloads one fence file. On success lastFile becomes its name (or the plain fence name when
 * the device-specific file is missing); downloading is cleared either way.
 */
public final class FenceDownloadTask implements Runnable {
    public final FenceDownloader downloader;
    public final String fileName;
    public final String fenceName;
    public final HttpRequest request;
    public volatile byte[] data;

    public FenceDownloadTask(FenceDownloader downloader, String fileName, String fenceName, HttpRequest request) {
        this.downloader = downloader;
        this.fileName = fileName;
        this.fenceName = fenceName;
        this.request = request;
    }

    @Override
    public void run() {
        try {
            data = Downloader.getInstance().download(request);
            downloader.lastFile = data != null ? fileName : fenceName;
        } finally {
            downloader.downloading = false;
        }
    }
}
