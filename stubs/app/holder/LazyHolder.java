// Stand-in for a piece of the closed AMap location SDK (its scan snapshots), which no registry here serves.
package app.holder;

import java.util.List;

/** A copy of scan results (items) with the time of the scan they came from. */
public final class LazyHolder {
    public final int kind;
    public List items;
    public long timestamp;

    public LazyHolder(int kind, boolean unused) {
        this.kind = kind;
    }
}
