/*
 * Holds a coroutine context of several elements as a chain that leans left: element is the newest
 * entry and left holds the rest, ending in a context that is not a CombinedContext. get walks from
 * the newest element leftward, and minusKey rebuilds only what sits in front of the removed key.
 * plus merges through ContextFold case 1, which also keeps any interceptor at the end. Equality
 * first compares element counts and then looks up each element of one chain by key in the other,
 * so two chains with the same elements in a different order are equal.
 */
package app.coroutine

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element as ContextElement
import kotlin.coroutines.CoroutineContext.Key as ContextKey

public class CombinedContext(
    val left: CoroutineContext,
    val element: ContextElement,
) : CoroutineContext, Serializable {
    override operator fun <E : ContextElement> get(key: ContextKey<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    override fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyContext) this else context.fold<Any?>(this, ContextFold(caseIndex = 1)) as CoroutineContext

    override fun minusKey(key: ContextKey<*>): CoroutineContext {
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            // When the removal empties the left side, the lone remaining element is returned
            // instead of a chain with an empty left.
            newLeft === EmptyContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }

    override fun <R> fold(initial: R, operation: Function2<R, ContextElement, R>): R =
        operation(left.fold(initial, operation), element)

    private fun size(): Int {
        var cur = this
        // Counts element plus the innermost non-chain left as 2 to start, then adds one per nested
        // chain; for example, ((a, b), c) gives 3.
        var result = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return result
            ++result
        }
    }

    private fun contains(element: ContextElement): Boolean = get(element.key) == element

    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (contains(cur.element)) {
            val prev = cur.left
            if (prev is CombinedContext) {
                cur = prev
                continue
            }

            return contains(prev as ContextElement)
        }

        return false
    }

    override fun equals(other: Any?): Boolean = this === other || other is CombinedContext && other.size() == this.size() && other.containsAll(this)

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String = "[" + this.fold("") { acc, element -> if (acc.length == 0) element.toString() else acc + ", " + element } + "]"
}
