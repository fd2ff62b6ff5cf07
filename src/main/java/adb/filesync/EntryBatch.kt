/*
 * Walks each remote entry in turn over one sync session, adding matches to the shared results
 * list. Each entry's walk starts at depth zero. The batch stops at the result limit or once 20,000
 * entries have been visited, and access is rechecked before every entry.
 */
package adb.filesync

import app.phoneuse2.FilesRequest
import app.runtime.PackTask

internal class EntryBatch(
    val entries: List<RemoteTarget>,
    val owner: PhoneFileTransfer,
    val token: PackTask,
    val results: ArrayList<PhoneFileEntry>,
    val limit: Int,
    val progress: TransferProgress,
    val options: FilesRequest,
    val maxBytes: Long?,
    val dirName: String,
    val callback: PendingQueue,
    val followLinks: Boolean,
) : (Any?) -> Any? {
    override fun invoke(receiver: Any?): Any? {
        val sync = receiver as SyncSession
        for (entry in entries) {
            owner.checkAccess(token, true)
            // Both caps are tested only between top-level entries. The same limit, results list
            // and progress are also handed to walkDirectory for each walk.
            if (results.size >= limit || progress.visited >= 20_000) break
            PhoneFileTransfer.walkDirectory(
                sync, entry, 0, options.recursive, maxBytes, options.fileType,
                limit, results, dirName, callback, progress, followLinks,
            )
        }
        return Unit
    }
}
