/*
 * Immutable, serializable pair whose equality compares both components.
 */
package app.galretec.result

import java.io.Serializable

class Pair2<A, B>(@JvmField val first: A, @JvmField val second: B) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Pair2<*, *>) return false
        return first == other.first && second == other.second
    }

    /**
     * A null component hashes as 0, so (null, 5) hashes to 0 * 31 + 5 = 5.
     */
    override fun hashCode(): Int = (first?.hashCode() ?: 0) * 31 + (second?.hashCode() ?: 0)

    override fun toString(): String = "($first, $second)"
}
