package app.notice

/** Something placed at an anchor point on the screen; its anchor is its position. */
interface Anchored : Position {
    val anchorX: Float
    val anchorY: Float

    override fun getX(): Float = anchorX

    override fun getY(): Float = anchorY
}
