/*
 * A base for lambda objects with a fixed arity that also act as continuations. When there is no
 * completion, toString renders the lambda through Reflection.
 */
package coroutine

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

abstract class ArityLambda(final override val arity: Int, completion: Continuation<Any?>?) :
    ReleasableContinuation(completion), FunctionBase<Any?> {
    final override fun toString(): String =
        if (completion == null) Reflection.renderLambdaToString(this) else super.toString()
}
