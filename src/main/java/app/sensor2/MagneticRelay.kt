package app.sensor2

/** The magnetometer channel of the sensor controller: the accelerometer listener class serves it. */
typealias MagneticRelay = AccelListener
