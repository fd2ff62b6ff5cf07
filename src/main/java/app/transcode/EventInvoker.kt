package app.transcode

/**
 * Adapts an EventWriter into a plain (JobEvent) -> Unit callback.
 */
class EventInvoker(
  private val handler: EventWriter,
) : (JobEvent) -> Unit {
  override fun invoke(event: JobEvent) {
    // Handler failures are swallowed.
    runCatching { handler.handleEvent(event) }
  }
}
