/*
 * Caches one AdbMdns per key, created once by the factory under a lock; keys match by reference,
 * so equal but distinct objects get separate instances.
 */
package com.bririlor.bririlor.phoneuse.adb

import java.util.HashMap

internal class AdbMdnsRegistry<K : Any>(private val create: (K) -> AdbMdns) {
    private val runtimes = HashMap<IdentityKey, AdbMdns>()
    private val lock = Any()

    fun of(key: K): AdbMdns = synchronized(lock) {
        runtimes.getOrPut(IdentityKey(key)) { create(key) }
    }

    class IdentityKey(val value: Any) {
        override fun equals(other: Any?): Boolean =
            other is IdentityKey && other.value === value

        override fun hashCode(): Int = System.identityHashCode(value)
    }
}
