// Stand-in for the AMap location SDK's GNSS clock bean (com.amap.location.support.bean.gnss), which
// no registry here serves. The engine hands it along with the measurements of its epoch.
package com.amap.location.support.bean.gnss;

import android.location.GnssClock;

/** The receiver clock of one epoch of GNSS measurements. */
public class AmapGnssClock {
    public final GnssClock clock;
    /** The clock's time in whole seconds, as the SDK stamps it on the bean. */
    public int j;

    public AmapGnssClock(GnssClock clock) {
        this.clock = clock;
        this.j = (int) (clock.getTimeNanos() / 1_000_000_000L);
    }
}
