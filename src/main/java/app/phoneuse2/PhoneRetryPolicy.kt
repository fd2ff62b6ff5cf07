package app.phoneuse2

/** When the client may retry a refused command. */
enum class PhoneRetryPolicy(val wireName: String) {
    NONE("none"),
    WAIT("wait"),
    AFTER_USER_ACTION("after_user_action"),
}
