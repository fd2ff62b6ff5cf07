/*
 * Holds one volatile millisecond timestamp, so a write on one thread is visible to readers on
 * others.
 */
package app.adb.transport;

public final class TimestampHolder {
    public volatile long lastErrorMillis;
}
