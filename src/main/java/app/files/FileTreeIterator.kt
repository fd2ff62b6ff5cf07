package app.files

import java.io.File
import java.util.ArrayDeque
import java.util.HashSet
import java.util.NoSuchElementException

/**
 * Iterator with two modes: a depth-first walk over the file tree of a [SensorListener],
 * or the elements of a source iterator with those whose key was seen before skipped.
 * [state] is 0 when not ready, 1 when a value is ready, 2 when done and 3 while computing.
 */
@Suppress("UNCHECKED_CAST")
class FileTreeIterator : Iterator<Any?> {

    private var nextValue: Any? = null
    // 0: file tree walk, 1: distinct elements of a source iterator
    private val mode: Int
    private var state = 0
    // The walk in file tree mode, the set of keys already returned otherwise
    val context: Any
    // The stack of frames in file tree mode, the source iterator otherwise
    private val pending: Any
    // The key of an element in distinct mode
    private var keySelector: (Any?) -> Any? = { it }

    constructor(walk: SensorListener) {
        mode = 0
        context = walk
        pending = ArrayDeque<FileWalkFrame>()
        val file = walk.root

        // A root that is neither a directory nor a file yields nothing, because state starts at 2
        // (done).
        if (file.isDirectory) {
            (this.pending as ArrayDeque<FileWalkFrame>).push(newFrame(file))
        } else if (file.isFile) {
            (this.pending as ArrayDeque<FileWalkFrame>).push(CursorReason(file))
        } else {
            this.state = 2
        }
    }

    constructor(source: Iterator<Any?>, event: (Any?) -> Any?) {
        mode = 1
        pending = source
        context = HashSet<Any?>()
        keySelector = event
    }

    fun computeNext() {
        when (mode) {
            0 -> {
                var file: File?
                val deque = (pending as ArrayDeque<FileWalkFrame>)
                while (true) {
                    val frame = deque.peek()
                    if (frame == null) {
                        file = null
                        break
                    }
                    file = frame.nextFile()
                    // An exhausted frame is popped. A child directory gets its own frame and is
                    // yielded from there, first or last by direction. A frame's own root is
                    // yielded here, which stops it from pushing itself again.
                    if (file == null) {
                        deque.pop()
                    } else if (file != frame.root && file.isDirectory && deque.size < Int.MAX_VALUE) {
                        // Enter recursive call
                        deque.push(newFrame(file))
                    } else {
                        break
                    }
                }
                if (file == null) {
                    state = 2
                } else {
                    nextValue = file
                    state = 1
                }
            }
            else -> {
                val source = pending as Iterator<Any?>
                while (source.hasNext()) {
                    val item = source.next()
                    // add returns false for a key already seen, so only the first element of each
                    // key passes. Seen keys are kept for the whole iteration.
                    if ((context as HashSet<Any?>).add(keySelector(item))) {
                        nextValue = item
                        state = 1
                        return
                    }
                }
                state = 2
            }
        }
    }

    fun newFrame(file: File): FileWalkFrame {
        // Ordinal 0 gives a top-down walk and ordinal 1 a bottom-up walk.
        return when ((context as SensorListener).direction.ordinal) {
            0 -> TopDownFileWalker(this, file)
            1 -> BottomUpFileWalker(this, file)
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Repeated hasNext calls without next compute only once, so they never skip an element.
     */
    override fun hasNext(): Boolean {
        var i = this.state
        if (i != 0) {
            if (i != 1) {
                if (i == 2) {
                    return false
                }
                throw IllegalArgumentException("hasNext called when the iterator is in the FAILED state.".toString())
            }
            return true
        }
        // If computeNext throws, state stays 3, and a later hasNext throws
        // IllegalArgumentException.
        state = 3
        computeNext()
        return if (this.state == 1) true else false
    }

    override fun next(): Any? {
        var i = this.state
        if (i == 1) {
            // Resetting to 0 makes the next hasNext or next compute a new element.
            state = 0
            return nextValue
        }
        if (i != 2) {
            state = 3
            computeNext()
            if (this.state == 1) {
                state = 0
                return nextValue
            }
        }
        throw NoSuchElementException()
    }
}
