package app.diagnostics

/** The crash recorder as the DNS forwarder's legs name it. */
typealias ErrorReporter = DiagnosticsRecorder

/** Records a fatal throwable as a crash under [tag]; the caller rethrows it. */
fun ErrorReporter.report(throwable: Throwable, tag: String, thread: String?) = recordCrash(throwable, tag, thread)
