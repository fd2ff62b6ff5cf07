// Stand-in for a piece of the closed AMap location SDK (its cell bean), which no registry here serves.
package app.cell;

/**
 * A cell seen by the radio: its signal level and the time it was seen; registered marks the
 * serving cell, invalid a cell whose identity could not be read, and typeCode the code of its type;
 * a frozen cell keeps its signal level.
 */
public class CellInfo {
    public int signalLevel;
    public long timestamp;
    public boolean registered;
    public boolean invalid;
    public int typeCode;
    public boolean frozen;
}
