/*
 * Base type for telemetry events, each of which supplies its report as an attribute map.
 */
package app.runtime;

import java.util.Map;

public abstract class TelemetryEvent {
   public abstract Map toAttributes();
}
