// Stand-in for a piece of the closed AMap location SDK (its NR cell bean), which no registry here serves.
package app.cell;

/** A 5G NR cell: its tracking area code and 36-bit cell identity. */
public class NrCell extends CellInfo {
    public int areaCode;
    public long cellId;
}
