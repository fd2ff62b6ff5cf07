package adb.filesync

/** Entries of one phone file listing; [truncated] marks a listing cut at the entry cap. */
data class ListResult(val entries: List<PhoneFileEntry>, val truncated: Boolean) : FrameResult
