package loader

import androidx.media3.common.text.Cue

/**
 * Turns one item into the Bundle that is written for it; [kind] picks the conversion. Kind 24
 * gives the serializable bundle of a subtitle Cue.
 */
class BundleConverter(private val kind: Int) {

    fun apply(item: Any?): Any? = when (kind) {
        24 -> (item as Cue).toSerializableBundle()
        else -> throw IllegalArgumentException("no bundle conversion of kind $kind")
    }
}
