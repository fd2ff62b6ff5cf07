// Stand-in for a piece of the closed AMap location SDK (the raw GNSS records' FlatBuffers layout),
// which no registry here serves.
package serialization;

import app.gnssdata.GnssSatellite;

import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.google.flatbuffers.FlatBufferBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes satellites into a FlatBuffers builder: each one a table of constellation, svid, cn0,
 * used-in-fix, azimuth and elevation, all of them in one vector. The offsets returned are 0 when
 * there is nothing to write, which the records leave out.
 */
public final class GnssBuilderUtils {
    private GnssBuilderUtils() {
    }

    /** The vector of the status satellites in list. */
    public static int buildSatelliteInfo(FlatBufferBuilder builder, List satellites) {
        return buildSatelliteList(builder, satellites);
    }

    /** The vector of the satellites in list; entries that are not satellites are skipped. */
    public static int buildSatelliteList(FlatBufferBuilder builder, List satellites) {
        if (satellites == null) {
            return 0;
        }
        List<Integer> tables = new ArrayList<>();
        for (Object item : satellites) {
            if (!(item instanceof GnssSatellite)) {
                continue;
            }
            GnssSatellite satellite = (GnssSatellite) item;
            builder.startTable(6);
            builder.addInt(0, satellite.constellation, 0);
            builder.addInt(1, satellite.svid, 0);
            builder.addFloat(2, satellite.cn0, 0.0);
            builder.addBoolean(3, satellite.usedInFix, false);
            builder.addFloat(4, satellite.azimuth, 0.0);
            builder.addFloat(5, satellite.elevation, 0.0);
            tables.add(builder.endTable());
        }
        if (tables.isEmpty()) {
            return 0;
        }
        int[] offsets = new int[tables.size()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = tables.get(i);
        }
        return builder.createVectorOfTables(offsets);
    }

    /** The clock's table; the clock bean carries no values here, so nothing is written (0). */
    public static int buildClock(FlatBufferBuilder builder, AmapGnssClock clock) {
        return 0;
    }
}
