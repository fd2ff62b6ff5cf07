package app.update

import java.io.File

/** An update APK that passed the file checks. */
data class ApkReady(val file: File) : ApkCheck
