package app.state

/**
 * A mutable cell holding the last value seen; callers read and swap [value] under the cell's lock.
 * kind is fixed at construction.
 */
class StateCell(@Volatile var value: Any?, val kind: Int)
