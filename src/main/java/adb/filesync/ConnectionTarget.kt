package adb.filesync

/**
 * Where a phone file operation runs: over ADB ([AdbTarget]) or the direct session ([DirectTarget]).
 */
interface ConnectionTarget
