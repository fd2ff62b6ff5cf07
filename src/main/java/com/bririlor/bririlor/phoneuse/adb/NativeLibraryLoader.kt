package com.bririlor.bririlor.phoneuse.adb

/**
 * Loads `libkeva_adb.so`, and remembers the outcome.
 *
 * The load runs at most once per process. Only the outcome is cached: once an attempt has
 * failed, every later call rethrows that same failure instead of trying again.
 */
object NativeLibraryLoader {

    private var outcome: Result<Unit>? = null

    /**
     * Loads the library if it has not been loaded yet, and rethrows a recorded load error.
     *
     * [loader] is only invoked on the first call; later calls ignore it and report on the
     * first attempt.
     */
    @Synchronized
    fun load(loader: (String) -> Unit) {
        // A recorded success returns at once, and a recorded failure rethrows that same error.
        outcome?.let {
            it.getOrThrow()
            return
        }
        val result = runCatching {
            loader("keva_adb")
        }
        // The outcome is recorded before rethrowing, so a failing loader is never invoked a second
        // time.
        outcome = result
        result.getOrThrow()
    }

    /** Forgets the recorded outcome so that a test can make another load attempt. */
    @Synchronized
    internal fun resetForTesting() {
        outcome = null
    }
}
