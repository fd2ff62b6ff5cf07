package com.bririlor.bririlor.phoneuse.shell.server

import android.system.OsConstants

/** One path's lstat as the sync protocol reports it; [error] is 0 or the errno of the failure. */
data class PhoneSyncStat(
    val error: Int,
    val dev: Long,
    val ino: Long,
    val mode: Long,
    val nlink: Int,
    val uid: Int,
    val gid: Int,
    val size: Long,
    val atime: Long,
    val mtime: Long,
    val ctime: Long,
) {
    companion object {
        fun missing(errno: Int = OsConstants.ENOENT) = PhoneSyncStat(errno, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    }
}
