// Stand-in for a piece of the closed AMap location SDK (its ephemeris file manager), which no registry here serves.
package ephemeris;

/**
 * Keeps the broadcast ephemeris file under [directory]: checks a file against its checksum, fetches
 * a named file and tells its listeners; the engine supplies those steps.
 */
public abstract class EphemerisManager {
    public String directory;
    public String fileName;
    public String filePath;

    public abstract void notifyListeners(int code, Object[] args);

    protected abstract boolean verifyFile(String path, String checksum);

    protected abstract void fetch(String name, String checksum);

    protected abstract void loadFailed();

    public static boolean verify(EphemerisManager manager, String path, String checksum) {
        return manager.verifyFile(path, checksum);
    }

    public static void download(EphemerisManager manager, String name, String checksum) {
        manager.fetch(name, checksum);
    }

    public static void onLoadFailed(EphemerisManager manager) {
        manager.loadFailed();
    }
}
