// Stand-in for a piece of the closed AMap location SDK (its system sensor service interface),
// which no registry here serves. It lives beside the code because it names the engine's classes.
package sensorsource;

import app.device.AppUtils;
import app.engine.TaggedHolder;
import sensordata.SensorData;

/** The system sensors as the engine sees them (see app.hardware.SensorProvider). */
public interface SensorSource {
    void stopSensorListener(AppUtils consumer, int type);

    SensorData getSensorInfo(int type);

    void stopListening(AppUtils consumer);

    float getAzimuth(float[] gravity, float[] geomagnetic);

    boolean startListening(AppUtils consumer, int type, int samplingPeriod, TaggedHolder holder);
}
