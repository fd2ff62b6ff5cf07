package app.phoneuse3

/**
 * The outcomes of resolving a return's alert identity that carry no [Alert]: [unscoped] when no
 * conversation scope was found, so the caller's fallback decides, and [rejected] when the
 * conversation belongs to another task turn, so nothing is posted.
 */
internal object AlertResolution {
    val unscoped: Any = Outcome("unscoped")
    val rejected: Any = Outcome("rejected")

    private class Outcome(private val label: String) {
        override fun toString(): String = "AlertResolution.$label"
    }
}
