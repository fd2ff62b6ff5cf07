/*
 * Holds one decoder pick as fixed values: a name, a MIME type, an optional hardware flag and a
 * frame size. Equality, hashing and text are built from all five fields, so equal picks can stand
 * in for each other as map keys or set members.
 */
package app.transcode

class DecoderChoice {
    val name: String
    val mimeType: String
    /**
     * Null is a third state apart from true and false; equals matches it only with null, and
     * hashCode counts it as 0.
     */
    val isHardware: Boolean?
    val width: Int
    val height: Int
    constructor(name: String, mimeType: String, isHardware: Boolean?, width: Int, height: Int) {
        this.name = name
        this.mimeType = mimeType
        this.isHardware = isHardware
        this.width = width
        this.height = height
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DecoderChoice) return false
        if (name != other.name) return false
        if (mimeType != other.mimeType) return false
        if (isHardware != other.isHardware) return false
        if (width != other.width) return false
        if (height != other.height) return false
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        result = (result * 31) + name.hashCode()
        result = (result * 31) + mimeType.hashCode()
        result = (result * 31) + (isHardware?.hashCode() ?: 0)
        result = (result * 31) + width
        result = (result * 31) + height
        return result
    }

    override fun toString(): String {
        return "DecoderChoice(name=$name, mimeType=$mimeType, isHardware=$isHardware, width=$width, height=$height)"
    }
}
