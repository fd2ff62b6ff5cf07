package app.notice;

/**
 * A cursor event shown at a point in time.
 */
public interface AlertDisposition {
   long getAtMillis();
}
