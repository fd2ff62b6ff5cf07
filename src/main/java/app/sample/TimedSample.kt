package app.sample

/** A six-value sensor frame with its timestamp: the sensor data frame under its other name. */
typealias TimedSample = app.sensor2.SensorData

/** The frame's timestamp in nanoseconds. */
var TimedSample.time: Long
    get() = timestamp
    set(value) { timestamp = value }
