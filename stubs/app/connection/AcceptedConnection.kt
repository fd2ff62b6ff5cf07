// Stand-in for DataStore's RunOnce (androidx.datastore.core), whose suspend functions the
// continuations copied in app/flow re-enter; datastore-core keeps it internal.
package app.connection

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Runs [cancel], its one-time work, for the first caller of [suspendState] only. */
abstract class AcceptedConnection {
    private val mutex = Mutex()
    private val done = CompletableDeferred<Unit>()

    /** The work to run once. */
    abstract suspend fun cancel()

    /** Runs the work unless it has already run; a caller that finds it running waits for it. */
    suspend fun suspendState() {
        if (done.isCompleted) return
        mutex.withLock {
            if (done.isCompleted) return
            cancel()
            done.complete(Unit)
        }
    }
}
