// Stand-in for a piece of the closed AMap location SDK (its offline location settings), which no registry here serves.
package app.offline;

/** The offline settings last loaded from the cloud, or null before any. */
public final class OfflineSettings {
    public static volatile OfflineConfig current;

    private OfflineSettings() {
    }
}
