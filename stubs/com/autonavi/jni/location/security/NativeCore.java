// Stand-in for a piece of the closed AMap location SDK (its native core, libAMapSDK's JNI entry points), which no registry here serves.
package com.autonavi.jni.location.security;

/**
 * The SDK's native entry points. The stand-in has no offline cell or Wi-Fi database and no RTK or
 * scene engine: a lookup finds no fix (null), setting up RTK navigation reports failure (-1), and
 * scene samples are dropped.
 */
public final class NativeCore {
    private NativeCore() {
    }

    /** The offline fix of a cell as "lat,lon,accuracy", or null when the cell is unknown. */
    public static String gcl(int cellId, int areaCode, int networkType) {
        return null;
    }

    /**
     * The offline fix of a Wi-Fi scan as "lat,lon,accuracy", or null when none of its access
     * points is known. cellPosition is an optional "lat,lon" hint from the cell fix.
     */
    public static String gwl(String scanList, int accessPointCount, int clusterPoint, String cellPosition,
            int networkType) {
        return null;
    }

    /** Loads the ephemeris file at filePath into the RTK engine; 0 on success. */
    public static int setupRTKnav(String filePath) {
        return -1;
    }

    /** Feeds one indoor/outdoor scene sample to the scene model. */
    public static void inset_iod_2_hmm(long timestamp, int scene, int confidence) {
    }
}
