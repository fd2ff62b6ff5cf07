package app.location;

/**
 * One fix handed to a request by its source. elapsedRealtimeNanos is null when the source gives
 * no boot-clock stamp; errorCode and locationType are null when the source reports none.
 */
public final class LocationFix {

    public final double latitude;

    public final double longitude;

    public final double accuracyMeters;

    public final long timeMs;

    public final Long elapsedRealtimeNanos;

    public final Integer errorCode;

    public final Integer locationType;

    public LocationFix(double latitude, double longitude, double accuracyMeters, long timeMs,
            Long elapsedRealtimeNanos, Integer errorCode, Integer locationType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracyMeters = accuracyMeters;
        this.timeMs = timeMs;
        this.elapsedRealtimeNanos = elapsedRealtimeNanos;
        this.errorCode = errorCode;
        this.locationType = locationType;
    }
}
