/*
 * Walks one of three sources behind a single Iterator, chosen by the constructor: an AbstractList
 * read by index, a Sequence capped at 500 elements, or an array read by index.
 */
package app.collections

import java.util.NoSuchElementException

internal class MultiSourceIterator : Iterator<Any?> {
    private val kind: Int
    private val source: Any
    private var position: Int

    constructor(cursor: AbstractList<*>) {
        kind = 0
        position = 0
        source = cursor
    }

    constructor(sequence: Sequence<Any?>) {
        kind = 1
         // For sequences the position counts down the elements still allowed, so at most 500 are
         // taken.
         position = 500
        source = sequence.iterator()
    }

    constructor(array:Array<Any?>) {
        kind=2
        position=0
        source=array
    }

    override fun hasNext(): Boolean {
        return when (kind) {
            0 -> position < (source as AbstractList<*>).size
            // Returns false once the 500-element budget is spent, even if the sequence has more.
            1 -> position > 0 && (source as Iterator<*>).hasNext()
            else -> position < (source as Array<*>).size
        }
    }

    override fun next(): Any? {
        when (kind) {
            0 -> {
                if (!hasNext()) throw NoSuchElementException()
                return (source as AbstractList<*>).get(position++)
            }
            1 -> {
                if (position == 0) throw NoSuchElementException()
                position--
                return (source as Iterator<*>).next()
            }
            else -> try {
                return (source as Array<*>)[position++]
            } catch (e: ArrayIndexOutOfBoundsException) {
                // Undoes the increment, so a failed call leaves the position at the array size.
                position--
                throw NoSuchElementException(e.message)
            }
        }
    }
}
