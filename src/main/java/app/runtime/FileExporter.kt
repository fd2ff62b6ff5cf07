/*
 * Writes caller-supplied bytes into the public Downloads area under a name that does not clash
 * with an existing entry, adding " (n)" before the extension when needed. On Android Q and newer
 * the bytes go through a pending MediaStore Downloads row; on older releases they go straight to a
 * File under the Downloads directory. The start, the finish, a cancellation or an error is posted
 * as an "export_progress" event to the optional sink, and each result is a map with an "ok" flag.
 * tryStart and reset guard a single active-operation slot, which exportFile does not check itself.
 * The class also writes video thumbnails into the cache and has helpers for walking files, looking
 * up MIME types and splitting names.
 */
package app.runtime

import android.content.ContentValues
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.bririlor.bririlor.MainActivity
import io.flutter.plugin.common.EventChannel.EventSink
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Exports files to the public Downloads collection and emits progress.
 */
class FileExporter(val context: MainActivity) {
    /**
     * When this is null, emitProgress posts nothing, so exports still run without anyone
     * listening.
     */
    var sink: EventSink? = null
    /**
     * This flag is cleared by tryStart, by reset and at the start of each exportFile, so every
     * export begins uncanceled.
     */
    val cancelFlag = AtomicBoolean(false)

    /**
     * Holds the name of the operation that owns the export slot, or null when the slot is free. It
     * is volatile so that reads outside the synchronized methods see the latest value.
     */
    @Volatile
    var activeOp: String? = null

    /** Atomically claim the export slot. Returns false if another writer is active. */
    @Synchronized
    fun tryStart(op: String): Boolean {
        // The check and the set happen under the instance lock, so two concurrent callers cannot
        // both claim the slot. While the slot is held, any op gets false.
        if (activeOp != null) return false
        activeOp = op
        cancelFlag.set(false)
        return true
    }

    /** Reset cancel flag and release the slot. */
    @Synchronized
    fun reset() {
        activeOp = null
        cancelFlag.set(false)
    }

    /**
     * Core export: resolve unique name, write via [writer], clean up on failure.
     *
     * [writer] receives the target OutputStream and should write all bytes.
     * It may throw - cleanup is handled automatically.
     */
    fun exportFile(
        op: String,
        targetName: String,
        exportPath: String,
        mimeType: String,
        totalBytes: Long,
        writer: (OutputStream) -> Unit,
    ): Map<String, Any?> {
        // The 0-of-total event is posted before the branch, so both storage paths report a start,
        // even when the export fails right away.
        cancelFlag.set(false)
        emitProgress(op, targetName, 0, totalBytes, false)

        // MediaStore.Downloads and RELATIVE_PATH first appear in Q, so earlier releases fall back
        // to direct file access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return exportViaMediaStore(op, targetName, exportPath, mimeType, totalBytes, writer)
        }

        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // exportPath is in MediaStore's relative form, so a leading "Download/" prefix is removed
        // to avoid nesting it twice. For example, "Download/app/" becomes the "app/" folder inside
        // the Downloads directory.
        val exportDir = File(downloads, exportPath.removePrefix(Environment.DIRECTORY_DOWNLOADS + "/"))
        // An existing directory skips mkdirs. Only a failed creation ends the call with
        // mkdir_failed.
        if (!exportDir.exists() && !exportDir.mkdirs()) {
            return errorResult("mkdir_failed")
        }

        var finalName = targetName
        // Suffixes are tried in order until a free name is found. For example, if "report.pdf" is
        // taken, the code tries "report (1).pdf", then "report (2).pdf", and so on; "notes" with
        // no extension becomes "notes (1)".
        if (File(exportDir, finalName).exists()) {
            val (base, ext) = splitName(finalName)
            var index = 1
            while (true) {
                finalName = buildString { append(base); append(" ("); append(index); append(")"); if (ext.isNotEmpty()) append(ext) }
                if (!File(exportDir, finalName).exists()) break
                index++
            }
        }
        val target = File(exportDir, finalName)
        return try {
            // use closes the stream even when writer throws, so the catch blocks delete a closed
            // partial file.
            FileOutputStream(target).use(writer)
            emitProgress(op, finalName, totalBytes, totalBytes, true)
            mapOf("ok" to true, "path" to target.absolutePath)
        } catch (_: EngineException) {
            runCatching { target.delete() }
            emitProgress(op, finalName, 0, totalBytes, true, true)
            mapOf("ok" to false, "canceled" to true)
        } catch (e: Exception) {
            runCatching { target.delete() }
            emitProgress(op, finalName, 0, totalBytes, true, false, message = e.message)
            errorResult(e.message ?: "io_error")
        }
    }

    /**
     * This follows the same contract as exportFile but works through the content resolver. The row
     * is inserted with IS_PENDING=1 and set to 0 only after writer finishes.
     */
    private fun exportViaMediaStore(
        op: String,
        targetName: String,
        exportPath: String,
        mimeType: String,
        totalBytes: Long,
        writer: (OutputStream) -> Unit,
    ): Map<String, Any?> {
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val existing = LinkedHashSet<String>()
        // Collects the display names already stored under exportPath. If the query throws or
        // returns null, the set stays empty and targetName is used as it is.
        runCatching {
            resolver.query(collection, arrayOf(MediaStore.Downloads.DISPLAY_NAME), "${MediaStore.Downloads.RELATIVE_PATH}=?", arrayOf(exportPath), null)
                ?.use { cursor ->
                    val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                    while (cursor.moveToNext()) existing.add(cursor.getString(nameIndex))
                }
        }
        // Uses the same " (n)" suffix scheme as the file path, but checks against the queried
        // names instead of the file system.
        var uniqueName = targetName
        if (existing.contains(uniqueName)) {
            val (base, ext) = splitName(uniqueName)
            var index = 1
            while (true) {
                uniqueName = buildString { append(base); append(" ("); append(index); append(")"); if (ext.isNotEmpty()) append(ext) }
                if (!existing.contains(uniqueName)) break
                index++
            }
        }

        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, uniqueName)
            put(MediaStore.Downloads.MIME_TYPE, mimeType)
            put(MediaStore.Downloads.RELATIVE_PATH, exportPath)
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // When insert returns null, no row exists, so the call returns insert_failed without any
        // cleanup.
        val uri = resolver.insert(collection, values) ?: return errorResult("insert_failed")

        return try {
            val stream = resolver.openOutputStream(uri) ?: return errorResult("open_stream_failed")
            stream.use { writer(it) }
            val doneValues = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
            // Setting IS_PENDING to 0 marks the row as finished, and only then is the done event
            // posted.
            resolver.update(uri, doneValues, null, null)
            emitProgress(op, uniqueName, totalBytes, totalBytes, true)
            // "path" joins exportPath and the name with no separator added. For example,
            // "Download/app/" plus "a.txt" gives "Download/app/a.txt". The content uri is returned
            // alongside it.
            mapOf("ok" to true, "path" to exportPath + uniqueName, "uri" to uri.toString(), "mimeType" to mimeType)
        } catch (_: EngineException) {
            // Deleting the uri removes the pending row on a cancel; an error below is handled the
            // same way, and any failure to delete is ignored.
            runCatching { resolver.delete(uri, null, null) }
            emitProgress(op, uniqueName, 0, totalBytes, true, true)
            mapOf("ok" to false, "canceled" to true)
        } catch (e: Exception) {
            runCatching { resolver.delete(uri, null, null) }
            emitProgress(op, uniqueName, 0, totalBytes, true, false, message = e.message)
            errorResult(e.message ?: "io_error")
        }
    }

    /**
     * A JPEG of the video's first sync frame, scaled to fit [width] by [width], kept in the cache as
     * `thumbnails/<label>.jpg`; null when no frame can be read or [label] is not a plain name.
     */
    fun thumbnail(width: Int, file: File, label: String): Map<String, Any?>? {
        // Rejects empty labels, labels containing '/' and labels starting with '.', which rules
        // out "." and "..", so the JPEG always lands directly inside the thumbnails folder.
        if (label.isEmpty() || label.contains('/') || label.startsWith(".")) return null
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            // A null frame is returned at once as null, and the finally block still releases the
            // retriever.
            val frame = ThumbnailExtractor.extractScaledFrame(retriever, width, width) ?: return null
            // The result of mkdirs is ignored. If the folder is missing, opening the
            // FileOutputStream below throws.
            val dir = File(context.cacheDir, "thumbnails").apply { mkdirs() }
            val out = File(dir, "$label.jpg")
            // The frame is saved as JPEG at quality 85. An earlier thumbnail with the same label
            // is overwritten.
            FileOutputStream(out).use { frame.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            return mapOf("path" to out.absolutePath, "width" to frame.width, "height" to frame.height)
        } finally {
            // Release runs on every path, including when setDataSource throws, and its own failure
            // is swallowed so it cannot replace the original exception.
            runCatching { retriever.release() }
        }
    }

    internal fun emitProgress(op: String, name: String?, processed: Long, total: Long, done: Boolean, canceled: Boolean = false, message: String? = null) {
        // Reading sink once into a local keeps the null check and the post on the same object,
        // even if sink is reassigned concurrently.
        val currentSink = sink ?: return
        RuntimeSupport.postIfNotNull(
            "export_progress",
            currentSink,
            linkedMapOf(
                "op" to op,
                "name" to (name ?: ""),
                "processed" to processed,
                "total" to total,
                "done" to done,
                "canceled" to canceled,
                "error" to (message ?: ""),
            ),
        )
    }

    companion object {
        /** Visits the regular files under [dir], skipping symbolic links. */
        fun walkFiles(dir: File, withRel: (File) -> Unit) {
            // listFiles returns null for a path that is not a directory or cannot be read, and
            // then nothing is visited.
            dir.listFiles()?.forEach { file ->
                val isLink = runCatching {
                    // An entry whose resolved path differs from its name under the resolved parent
                    // counts as a link. If resolving fails, the entry is treated as a plain entry.
                    file.absoluteFile.canonicalPath != File(file.absoluteFile.parentFile.canonicalFile, file.name).path
                }.getOrDefault(false)
                if (isLink) return@forEach
                // The walk goes depth-first. Entries that are neither directories nor regular
                // files are skipped.
                if (file.isDirectory) walkFiles(file, withRel)
                else if (file.isFile) withRel(file)
            }
        }

        @JvmStatic fun errorResult(msg: String): Map<String, Any?> = mapOf("ok" to false, "error" to msg)

        fun mimeTypeOf(file: File): String {
            // Locale.ROOT keeps lowercasing the same on every device locale. For example,
            // "clip.MP4" is looked up as "mp4". A missing or unknown extension falls back to
            // application/octet-stream.
            val ext = file.extension.lowercase(Locale.ROOT)
            if (ext.isEmpty()) return "application/octet-stream"
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
        }

        /** Splits a file name into its base and its extension including the dot; the extension is empty when there is none. */
        fun splitName(name: String): Pair<String, String> {
            val dot = name.lastIndexOf('.')
            // dot <= 0 covers both a name with no dot and a name with only a leading dot, so
            // ".bashrc" stays whole as the base. "a.tar.gz" splits at the last dot into "a.tar"
            // and ".gz".
            if (dot <= 0) return Pair(name, "")
            return Pair(name.substring(0, dot), name.substring(dot))
        }
    }
}
