package adb.filesync

/** Mode bits, size and modification seconds of one phone path as the sync service reports them. */
data class FileStat(val mode: Long, val size: Long, val mtime: Long) {
    /** S_IFMT 0xf000, S_IFDIR 0x4000. */
    fun isDirectory(): Boolean = (mode and 0xf000L) == 0x4000L
}
