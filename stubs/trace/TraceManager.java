// Stand-in for a piece of the closed AMap location SDK (its trace uploads), which no registry here serves.
package trace;

import config.CloudConfig;

/** The trace uploaders, switched by the cloud configuration. */
public class TraceManager {
    public Uploader wifiUploader;
    public Uploader keyLogUploader;

    public CloudConfig getConfig() {
        return CloudConfig.store;
    }
}
