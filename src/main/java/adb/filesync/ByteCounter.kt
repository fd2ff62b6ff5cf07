/*
 * Adds each byte count it receives to the shared total; both kind branches add it the same way.
 */
package adb.filesync

import kotlin.jvm.internal.Ref

internal class ByteCounter(val total: Ref.LongRef, val kind: Int) : (Long) -> Unit {
    override fun invoke(data: Long) {
        when (kind) {
            0 -> total.element += data
            else -> total.element += data
        }
    }
}
