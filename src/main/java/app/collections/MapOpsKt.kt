package app.collections

import app.galretec.result.Pair2

/** Kotlin's mapOf and mutableMapOf for the pairs the Java files build (Pair2). */
object MapOpsKt {
    /** The pairs in order, a later key replacing an earlier one. */
    @JvmStatic
    fun <K, V> mapOf(vararg pairs: Pair2<K, V>): Map<K, V> = mutableMapOf(*pairs)

    @JvmStatic
    fun <K, V> mutableMapOf(vararg pairs: Pair2<K, V>): MutableMap<K, V> =
        LinkedHashMap<K, V>(pairs.size * 2).apply { for (pair in pairs) put(pair.first, pair.second) }
}
