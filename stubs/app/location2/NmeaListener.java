// Stand-in for a piece of the closed AMap location SDK (its NMEA listener), which no registry here serves.
package app.location2;

/** Receives each NMEA sentence with its time. */
public interface NmeaListener {
    void onNmeaReceived(long time, String sentence);
}
