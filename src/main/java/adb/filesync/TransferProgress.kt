package adb.filesync

/** Entries visited by one listing and whether it stopped at the entry cap. */
class TransferProgress {
    var visited: Int = 0
    var truncated: Boolean = false
}
