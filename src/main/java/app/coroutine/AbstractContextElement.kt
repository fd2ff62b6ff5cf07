/*
 * Makes a single coroutine context element behave as a one-entry context keyed by the key given to
 * the constructor. Lookup and removal use the standard library's polymorphic-key helpers, so a
 * subclass key can match, and plus merges through ContextFold case 1.
 */
package app.coroutine

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element as ContextElement
import kotlin.coroutines.CoroutineContext.Key as ContextKey
import kotlin.coroutines.getPolymorphicElement
import kotlin.coroutines.minusPolymorphicKey

@OptIn(ExperimentalStdlibApi::class)
abstract class AbstractContextElement(final override val key: ContextKey<*>) :
    ContextElement {
    override operator fun <E : ContextElement> get(key: ContextKey<E>): E? = getPolymorphicElement(key)

    override fun minusKey(key: ContextKey<*>): CoroutineContext = minusPolymorphicKey(key)

    final override fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyContext) this else context.fold<Any?>(this, ContextFold(caseIndex = 1)) as CoroutineContext

    final override fun <R> fold(initial: R, operation: Function2<R, ContextElement, R>): R = operation(initial, this)
}
