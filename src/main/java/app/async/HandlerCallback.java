// Stand-in for a piece of the closed AMap location SDK (the offline downloader's handler callback),
// which no registry here serves. It routes the downloader's own checks; the SDK's other timers
// (messages 0, 3 and 5) are not part of the stand-in.
package app.async;

import app.media.worker.LooperHolder;
import app.offline.OfflineDownloader;
import device.DeviceEventListener;

public final class HandlerCallback implements DeviceEventListener {
    private final OfflineDownloader downloader;

    public HandlerCallback(int kind, OfflineDownloader downloader, LooperHolder looper, boolean flag) {
        this.downloader = downloader;
    }

    @Override
    public void onDeviceEvent(Object payload, int event, int arg1, int arg2) {
        if (event == 1) {
            OfflineDownloader.onNetworkChanged(downloader);
        } else if (event == 2) {
            OfflineDownloader.onHighSpeedTimer(downloader);
        }
    }
}
