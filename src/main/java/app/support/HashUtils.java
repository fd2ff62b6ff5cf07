package app.support;

import android.util.Log;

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

    /**
     * One step of a field-by-field hash: adds the long's hash to the running hash, then multiplies
     * by the factor for the next field.
     */
    public static int combine(int hash, int factor, long value) {
        return (hash + Long.hashCode(value)) * factor;
    }

    /**
     * The same step for a boolean field.
     */
    public static int combineBoolean(int hash, int factor, boolean value) {
        return (hash + Boolean.hashCode(value)) * factor;
    }

    /**
     * Logs a failure that the caller recovers from: the message is the given prefix followed by
     * the failure's own message.
     */
    public static void logWarning(Throwable error, String message, String tag) {
        Log.w(tag, message + error.getMessage(), error);
    }
}
