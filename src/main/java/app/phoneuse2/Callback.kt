package app.phoneuse2

/** How far the last command of a session got towards the phone; [value] is its wire string. */
enum class Callback(val value: String) {
    NONE("none"),
    NOT_SENT("not_sent"),
    SENT_UNCONFIRMED("sent_unconfirmed"),
}
