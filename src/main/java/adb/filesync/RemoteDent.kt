package adb.filesync

/** One directory entry from a sync listing. */
data class RemoteDent(val name: String, val stat: FileStat)
