package app.support;

/**
 * Thread helpers shared by the app's executors.
 */
public final class HashUtils {
    private HashUtils() {
    }

    /**
     * Builds an unstarted thread with the given name; daemon threads never keep the process alive
     * on their own.
     */
    public static Thread newNamedThread(Runnable runnable, String name, boolean daemon) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(daemon);
        return thread;
    }
}
