package app.runtime

/**
 * The Codex manager's default hooks, chosen by kind: 0 starts the process of a ProcessBuilder,
 * 2 tells whether an engine owner's service is busy, any other value posts a SinkDelivery to the
 * main thread and returns whether it was posted.
 */
class DefaultHooks(val kind: Int) : (Any?) -> Any? {
    override fun invoke(argument: Any?): Any? = when (kind) {
        0 -> (argument as ProcessBuilder).start()
        2 -> ServiceHolder.isBusy(argument as LeaseOwner)
        else -> RuntimeSupport.mainThreadPoster.invoke(argument as Runnable)
    }
}
