package adb.filesync

/** The sync service reported that the requested phone path does not exist. */
class NotFoundException : Exception("phone path not found")
