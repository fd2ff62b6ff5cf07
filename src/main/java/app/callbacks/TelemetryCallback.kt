package app.callbacks

/** Receives one telemetry event with its attributes (EngineMutex reports slot changes here). */
fun interface TelemetryCallback {
    fun track(event: String, attributes: Map<*, *>)
}
