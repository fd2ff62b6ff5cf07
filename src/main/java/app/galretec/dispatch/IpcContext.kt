package app.galretec.dispatch

/**
 * A holder two jobs hand around: a phone-use claim's completion reads the session registry in
 * [cleaner]; the location engine's collection resume reads its state listener, looper and retry
 * timer in [listener], [looper] and [timer]. Each reader casts the slot it reads.
 */
class IpcContext() {
    @JvmField var cleaner: Any? = null
    @JvmField var listener: Any? = null
    @JvmField var looper: Any? = null
    @JvmField var timer: Any? = null

    /** The phone-use form: the registry of task sessions. */
    constructor(cleaner: Any?) : this() {
        this.cleaner = cleaner
    }
}
