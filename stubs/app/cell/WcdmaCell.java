// Stand-in for a piece of the closed AMap location SDK (its WCDMA cell bean), which no registry here serves.
package app.cell;

/** A WCDMA cell: its area code and cell id. */
public class WcdmaCell extends CellInfo {
    public int areaCode;
    public int cellId;
}
