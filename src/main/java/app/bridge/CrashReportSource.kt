package app.bridge

import android.content.Context

/** What the crash channel's calls read from: the app [context], whose files/crash holds the records. */
class CrashReportSource(@JvmField val context: Context)
