// Stand-in for a piece of the closed AMap location SDK (the network request manager's options: client
// ids, switches and plug-ins), which no registry here serves. Not the app's app.storage.StorageCleaner.
package request;

/** The network request manager's options as the online client fills them. */
public final class StorageCleaner {
    public Object flags;
    public Object pluginHolder;
    public Object serviceConfig;
    public Object sessionTask;
    public String clientId;
    public String clientVersion;
    public String productId;
    public String packageName;
}
