package app.transcode

/**
 * Adapts an EventWriter into a plain (JobEvent) -> Unit callback.
 */
class EventInvoker(
  private val handler: EventWriter,
) : (JobEvent) -> Unit {
  /** The server's form: the owner and the kind only say which reply path built it. */
  constructor(owner: Any?, handler: EventWriter, kind: Int) : this(handler)

  override fun invoke(event: JobEvent) {
    // Handler failures are swallowed.
    runCatching { handler.handleEvent(event) }
  }
}

typealias CompletionCallback = EventInvoker
