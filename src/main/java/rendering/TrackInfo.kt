package rendering

/** Describes the track a renderer works on; [EMPTY] stands for no track. */
class TrackInfo private constructor() {
    companion object {
        @JvmField
        val EMPTY = TrackInfo()
    }
}
