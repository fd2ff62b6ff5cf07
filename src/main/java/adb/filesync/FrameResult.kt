package adb.filesync

/** Result of one phone file operation: a listing or a transfer. */
interface FrameResult
