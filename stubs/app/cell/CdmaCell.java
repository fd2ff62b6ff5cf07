// Stand-in for a piece of the closed AMap location SDK (its CDMA cell bean), which no registry here serves.
package app.cell;

/** A CDMA cell: its network id and base station id. */
public class CdmaCell extends CellInfo {
    public int networkId;
    public int baseStationId;
}
