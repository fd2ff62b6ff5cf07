package app.phoneuse2

/** A value that carries an optional label. */
interface Labeled {
    fun getLabel(): String?
}
