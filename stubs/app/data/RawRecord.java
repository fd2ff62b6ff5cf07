// Stand-in for a piece of the closed AMap location SDK (its cached records), which no registry here serves.
package app.data;

/** A record of a type with its bytes. */
public class RawRecord {
    public final int type;
    public final byte[] data;

    public RawRecord(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }
}
