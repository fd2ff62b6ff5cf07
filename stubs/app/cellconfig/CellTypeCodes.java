// Stand-in for a piece of the closed AMap location SDK (its phone and cell service), which no registry here serves.
package app.cellconfig;

/** The last signal level of each network type (99: unknown), which a cell of that type is given. */
public final class CellTypeCodes {
    public final int kind;
    public int gsm = 99;
    public int wcdma = 99;
    public int lte = 99;

    public CellTypeCodes(int kind) {
        this.kind = kind;
    }
}
