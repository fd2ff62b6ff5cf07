package app.reflect

import java.lang.reflect.Method

/** Throwable.addSuppressed found by reflection, or null where the runtime has none. */
object SuppressedReflection {
    @JvmField
    val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull { method ->
        method.name == "addSuppressed" &&
            method.parameterTypes.singleOrNull() == Throwable::class.java
    }
}
