// Stand-in for a piece of the closed AMap location SDK (its recent-cell record), which no registry here serves.
package app.device;

/** One observed cell: area, cell id, signal level and the time it was seen. */
public final class CellEntry {
    public final int areaCode;
    public final int cellId;
    public final int signalLevel;
    public final long timestamp;

    public CellEntry(int areaCode, int cellId, int signalLevel, long timestamp) {
        this.areaCode = areaCode;
        this.cellId = cellId;
        this.signalLevel = signalLevel;
        this.timestamp = timestamp;
    }
}
