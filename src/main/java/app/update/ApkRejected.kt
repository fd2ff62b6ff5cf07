package app.update

/** An update APK that was refused; [reason] is the text the install call replies with. */
data class ApkRejected(val reason: String) : ApkCheck
