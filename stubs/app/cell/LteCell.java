// Stand-in for a piece of the closed AMap location SDK (its LTE cell bean), which no registry here serves.
package app.cell;

/** A LTE cell: its area code and cell id. */
public class LteCell extends CellInfo {
    public int areaCode;
    public int cellId;
}
