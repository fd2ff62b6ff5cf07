// Stand-in for a piece of the closed AMap location SDK (its signal collection), which no registry here serves.
package app.collection;

/** Guards a collection: whether it started and whether it is paused, and the manager behind it. */
public final class CollectionManagerProxy {
    public boolean started;
    public boolean paused;
    public Object manager;
}
