// Stand-in for a piece of the closed AMap location SDK (the collector hub's seven settings), which no
// registry here serves.
package media.encoder;

/** Seven collector settings; -1 means not set. */
public final class EncoderConfig {
    public int first = -1;
    public int second = -1;
    public int third = -1;
    public int fourth = -1;
    public int fifth = -1;
    public int sixth = -1;
    public int seventh = -1;
}
