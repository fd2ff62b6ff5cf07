package app.phoneuse2

/** Why the agent hands the phone to the user; [wireName] is its name on the wire. */
enum class HandoffReason(val wireName: String) {
    CAPTCHA("captcha"),
    LOGIN("login"),
    PAYMENT("payment"),
    VERIFICATION("verification"),
    ;

    companion object {
        fun fromWire(wireName: String?): HandoffReason? = entries.firstOrNull { it.wireName == wireName }
    }
}
