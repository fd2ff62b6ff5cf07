// Stand-in for a piece of the closed AMap location SDK (its GSM cell bean), which no registry here serves.
package app.cell;

/** A GSM cell: its area code and cell id. */
public class GsmCell extends CellInfo {
    public int areaCode;
    public int cellId;
}
