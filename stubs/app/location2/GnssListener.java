// Stand-in for a piece of the closed AMap location SDK (its GNSS measurement listener), which no registry here serves.
package app.location2;

import com.amap.location.support.bean.gnss.AmapGnssClock;

import java.util.List;

/** Receives the GNSS raw measurements of one epoch and the status of their delivery. */
public interface GnssListener {
    void onClockChanged(List measurements, AmapGnssClock clock);

    void onStatusChanged(int status);
}
