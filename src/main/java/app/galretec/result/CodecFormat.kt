package app.galretec.result

/** The marker an IdGenerator holds until its initializer has produced the value. */
internal object CodecFormat {
    val UNINITIALIZED = Any()
}
