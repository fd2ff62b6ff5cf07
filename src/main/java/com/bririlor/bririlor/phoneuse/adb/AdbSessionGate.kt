/*
 * Admits one operation at a time while enabled and not locked: enable must precede begin, begin
 * cancels the previous operation, and check or isCurrent reject any operation that is not the
 * latest. begin, check and isCurrent close the gate when isLocked reports true, and every method
 * runs synchronized on the gate.
 */
package com.bririlor.bririlor.phoneuse.adb

import java.io.Closeable

internal class AdbSessionGate(private val isLocked: () -> Boolean) : Closeable {
    private var enabled = false
    private var current: AdbOperation? = null

    @Synchronized
    @Throws(AdbException::class)
    fun enable() {
        if (isLocked()) throw AdbException(AdbError.LOCKED)
        enabled = true
    }

    @Synchronized
    @Throws(AdbException::class)
    fun begin(): AdbOperation {
        if (!enabled) throw AdbException(AdbError.DISABLED)
        if (isLocked()) {
            close()
            throw AdbException(AdbError.LOCKED)
        }
        current?.cancel()
        return AdbOperation().also { current = it }
    }

    @Synchronized
    @Throws(AdbException::class)
    fun check(operation: AdbOperation) {
        if (isLocked()) {
            close()
            throw AdbException(AdbError.LOCKED)
        }
        // Identity comparison, so a superseded operation fails with DISABLED.
        if (!enabled || current !== operation) throw AdbException(AdbError.DISABLED)
        operation.check()
    }

    @Synchronized
    fun isCurrent(operation: AdbOperation): Boolean {
        if (isLocked()) {
            close()
            return false
        }
        return enabled && current === operation
    }

    @Synchronized
    override fun close() {
        enabled = false
        current?.cancel()
        current = null
    }
}
