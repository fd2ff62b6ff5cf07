/*
 * Acts as the context with no elements: get finds nothing, while minusKey and fold return what
 * they were given. ContextFold and CombinedContext compare against it by identity to avoid chains
 * with an empty side.
 */
package app.coroutine

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element as ContextElement
import kotlin.coroutines.CoroutineContext.Key as ContextKey

public object EmptyContext : CoroutineContext, Serializable {
    override fun minusKey(key: ContextKey<*>): CoroutineContext = this

    override operator fun <E : ContextElement> get(key: ContextKey<E>): E? = null

    override fun <R> fold(initial: R, operation: Function2<R, ContextElement, R>): R = initial

    override fun plus(context: CoroutineContext): CoroutineContext = context

    override fun hashCode(): Int = 0

    override fun toString(): String = "EmptyCoroutineContext"
}
