/*
 * A singleton one-argument function that ignores its Context and returns an empty list.
 */
package storage

import android.content.Context
import kotlin.jvm.internal.Lambda

object ContextCallback : Lambda<Any?>(1), Function1<Context, Any?> {
        override fun invoke(p1: Context): Any? = emptyList<Any?>()
    }
