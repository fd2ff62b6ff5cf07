/*
 * Computes a value lazily and only once across threads, using double-checked locking on a volatile
 * field. A sentinel marks the state in which the value has not yet been computed.
 */
package app.galretec.result

import java.io.Serializable

class IdGenerator<T>(var initializer: (() -> T)?) : Lazy<T>, Serializable {
    @Volatile private var cachedValue: Any? = CodecFormat.UNINITIALIZED
    private val lock = this

    override val value: T
        get() {
            val _v1 = cachedValue
            if (_v1 !== CodecFormat.UNINITIALIZED) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }
            // Re-check under the lock so the initializer runs only once
            return synchronized(lock) {
                val _v2 = cachedValue
                if (_v2 !== CodecFormat.UNINITIALIZED) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    // If the initializer throws, both the sentinel and the initializer stay in
                    // place, so the next read retries.
                    val typedValue = initializer!!()
                    cachedValue = typedValue
                    // Clearing the initializer lets whatever it captured be collected once the
                    // value is cached.
                    initializer = null
                    typedValue
                }
            }
        }

    override fun isInitialized(): Boolean = cachedValue !== CodecFormat.UNINITIALIZED

    /**
     * Never triggers the computation, because value is read only after it has been cached.
     */
    override fun toString(): String =
        if (cachedValue !== CodecFormat.UNINITIALIZED) value.toString() else "Lazy value not initialized yet."
}
