// Stand-in for a piece of the closed AMap location SDK (the source of a pending report event), which no registry here serves.
package app.codec;

/** Holds the event a report sends, or null when there is none. */
public final class CodecHolder {
    public volatile Object event;
}
