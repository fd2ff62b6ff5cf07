package filesync

import adb.filesync.PublishReport

/** The publisher's status line when its arguments or its library are refused. */
object PublishReports {
    val FAILURE = PublishReport("FAILURE", 1)
}
