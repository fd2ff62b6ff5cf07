package app.result

/** A result that completes once: [complete] runs the completion it was made with. */
class MethodResult(private val completion: () -> Unit) {
    fun complete() = completion()
}
