// Stand-in for a piece of the closed AMap location SDK (its native indoor/outdoor scene model), which
// no registry here serves.
package app.gnss;

import com.amap.location.support.bean.gnss.AmapGnssClock;

import java.io.File;
import java.util.List;

/**
 * The scene model's glue. The model itself is native and not part of the stand-in: initModel finds
 * the model file but reports that no model engine loaded (0, where 1 is success), and an
 * evaluation leaves its result at -1/-1 (no scene). lastFix keeps the newest fix fed.
 */
public final class GnssEngine {
    public static final Object lock = new Object();
    public volatile double[] lastFix;
    public volatile double[] modelParams;

    /** 1 when the model at path loaded with params, 0 when no model engine is there, -1 without the file. */
    public int initModel(String path, double[] params) {
        if (path == null || !new File(path).isFile()) {
            return -1;
        }
        modelParams = params;
        return 0;
    }

    public void feedFix(long time, long elapsed, double latitude, double longitude, double altitude,
            float speed, float bearing, float accuracy) {
        lastFix = new double[]{time, elapsed, latitude, longitude, altitude, speed, bearing, accuracy};
    }

    /** Scene and confidence from one epoch's measurements and clock near a position, into result. */
    public void computeFix(List measurements, AmapGnssClock clock, long elapsed, double latitude,
            double longitude, double altitude, int[] result) {
        result[0] = -1;
        result[1] = -1;
    }

    /** Scene and confidence from a satellite status list, into result. */
    public void computeStatusFix(List satellites, long elapsed, int[] result) {
        result[0] = -1;
        result[1] = -1;
    }

    /** The SDK's request-parameter cipher is native and not part of the stand-in: the bytes go as they are. */
    public byte[] encrypt(byte[] data, int mode) {
        return data;
    }
}
