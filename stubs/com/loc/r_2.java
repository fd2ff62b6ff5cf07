// Stand-in for a piece of the closed AMap location SDK (its sensor fusion sink, under the obfuscated
// name its callers use), which no registry here serves. The fusion engine that implements it hands
// itself in as the sensor controller's listener.
package com.loc;

/** Receives the fused sensor values, each with its time (ms) and the interval or accuracy given. */
public interface r_2 {
    void onSetAccelerometer(long time, int interval, float x, float y, float z, float biasX, float biasY, float biasZ);

    void onSetMagnetic(long time, int interval, float x, float y, float z, float biasX, float biasY, float biasZ);

    void onSetGyroscope(long time, int interval, float x, float y, float z, float driftX, float driftY, float driftZ);

    void onSetHeading(long time, int accuracy, float heading);

    void onSetTemperature(long time, int accuracy, float celsius);

    void onSetPressure(long time, int accuracy, float hectopascal);

    void onSetOrientation(long time, int elapsed, float tilt, float roll, float heading);
}
