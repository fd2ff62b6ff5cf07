// Stand-in for DataStore's store implementation (androidx.datastore.core.DataStoreImpl), whose
// private suspend functions the continuations copied in app/flow re-enter; datastore-core keeps
// that class internal. It reads the data of a storage connection and keeps the last state read.
package app.flow

import androidx.datastore.core.StorageConnection
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GlRenderer(private val connection: StorageConnection<Any?>) {
    private val mutex = Mutex()

    /** The last state read; null before the first read. */
    private var state: BaseFailure? = null

    /** Reads the data once, before its first use. */
    suspend fun collectOuter() {
        if (state == null) emit(this, true)
    }

    companion object {
        /** Reads the data and keeps it as the current state, under the lock when [requireLock]. */
        @JvmStatic
        suspend fun emit(owner: GlRenderer, requireLock: Boolean): BaseFailure =
            if (requireLock) withLock(owner) { read(owner) } else read(owner)

        /** Reads the data from storage; each read gets the next version. */
        @JvmStatic
        suspend fun read(owner: GlRenderer): BaseFailure {
            val value = owner.connection.readScope { readData() }
            val next = SessionTask(value, (owner.state?.version ?: 0) + 1)
            owner.state = next
            return next
        }

        /** Runs [block] while holding the store's lock. */
        @JvmStatic
        suspend fun <R> withLock(owner: GlRenderer, block: suspend () -> R): R = owner.mutex.withLock { block() }

        /** Closes the storage connection; the state becomes final. */
        @JvmStatic
        suspend fun close(owner: GlRenderer) {
            withLock(owner) {
                owner.connection.close()
                owner.state = ClientConnection()
            }
        }
    }
}
