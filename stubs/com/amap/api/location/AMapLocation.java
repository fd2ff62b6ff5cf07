// Stand-in for the AMap location SDK's public fix (com.amap.api.location), which no registry here
// serves. Only the members that the code reads.
package com.amap.api.location;

/** One fix: position, accuracy (m), time, coordinate system, how it was located, and its error code (0 for none). */
public class AMapLocation {
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final long time;
    private final String coordType;
    private final int locationType;
    private final int errorCode;

    public AMapLocation(double latitude, double longitude, float accuracy, long time, String coordType,
            int locationType, int errorCode) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.time = time;
        this.coordType = coordType;
        this.locationType = locationType;
        this.errorCode = errorCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public long getTime() {
        return time;
    }

    public String getCoordType() {
        return coordType;
    }

    public int getLocationType() {
        return locationType;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
