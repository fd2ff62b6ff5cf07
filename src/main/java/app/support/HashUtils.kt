package app.support

/**
 * Thread helpers shared by the app's executors.
 */
object HashUtils {
    /**
     * Builds an unstarted thread with the given name; daemon threads never keep the process alive
     * on their own.
     */
    @JvmStatic
    fun newNamedThread(runnable: Runnable, name: String, daemon: Boolean): Thread {
        val thread = Thread(runnable, name)
        thread.isDaemon = daemon
        return thread
    }
}
