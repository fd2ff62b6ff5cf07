package app.runtime

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref

// Zips `files` into the given output stream, each under its path relative to `root`, reporting
// "zip" progress every 256 KiB as FileCopyTask does; throws EngineException once the exporter is
// cancelled.
class ZipArchiver(
    val root: File,
    val files: List<File>,
    val progress: FileExporter,
    val displayName: String,
    val total: Ref.LongRef,
) : (OutputStream) -> Unit {

    override fun invoke(os: OutputStream) {
        val zip = ZipOutputStream(os)
        val buffer = ByteArray(65536)
        var written = 0L
        var lastProgressAt = 0L
        for (file in files) {
            if (progress.cancelFlag.get()) throw EngineException()
            zip.putNextEntry(ZipEntry(file.relativeTo(root).invariantSeparatorsPath))
            FileInputStream(file).use { input ->
                while (true) {
                    if (progress.cancelFlag.get()) throw EngineException()
                    val read = input.read(buffer)
                    if (read <= 0) break
                    zip.write(buffer, 0, read)
                    written += read
                    if (written - lastProgressAt >= 256L * 1024) {
                        lastProgressAt = written
                        progress.emitProgress("zip", displayName, written, total.element, false)
                    }
                }
            }
            zip.closeEntry()
        }
        // Writes the central directory; the caller closes the stream itself.
        zip.finish()
    }
}
