// Stand-in for a piece of the closed AMap location SDK (its location fix bean), which no registry here serves.
package app.location;

/** A location fix: position, accuracy in metres, source and type tags, and its time in ms. */
public class LocationResult {
    public long time;
    public String source;
    public int accuracy;
    public String typeCode;
    public int type;
    private String errorCode;
    private double latitude;
    private double longitude;

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
