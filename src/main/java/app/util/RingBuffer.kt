package app.util

/** The stderr ring of a process session: a TaggedDispatcher of kind 9, whose target is its ArrayDeque. */
typealias RingBuffer = app.dispatch.TaggedDispatcher
