package app.galretec.util

/** Where a bound method reference reports a failure (LambdaAdapter selector 23). */
fun interface ErrorSink {
    fun report(error: Throwable?): Any?
}
