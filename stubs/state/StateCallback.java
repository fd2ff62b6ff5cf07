// Stand-in for a piece of the closed AMap location SDK (its system state listener), which no registry here serves.
package state;

/**
 * A listener of system state changes. getFlags says which it wants (bits: 1 location, 2 airplane,
 * 4 connectivity, 8 Wi-Fi state, 16 network state, 32 screen, 64 shutdown, 128 scan-always
 * setting, 256 Bluetooth); each change comes as the bit of what changed.
 */
public interface StateCallback {
    long getFlags();

    void onStateChanged(int flag);
}
