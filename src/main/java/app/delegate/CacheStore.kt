package app.delegate

/** A cache that MultiplexDelegate kind 0 reloads: [storage] holds its named stores. */
interface CacheStore {
    val storage: Storage

    fun reload()

    interface Storage {
        fun clear(name: String)
    }
}
