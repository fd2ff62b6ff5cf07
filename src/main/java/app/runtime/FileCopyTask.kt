package app.runtime

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream

// Copies `file` into the given output stream in 64 KiB chunks, reporting "save"
// progress every 256 KiB; throws EngineException once the exporter is cancelled.
class FileCopyTask(
    val file: File,
    val progress: FileExporter,
    val limit: Long,
) : Function1<Any?, Unit> {

    override fun invoke(os: Any?) {
        os as OutputStream
        val input = FileInputStream(file)
        input.use { stream ->
            val buffer = ByteArray(65536)
            var copied = 0L
            var lastProgressAt = 0L
            var eof = false
            // Cancellation is checked before each read, so at most one more chunk is written after
            // cancelling.
            while (!progress.cancelFlag.get()) {
                val read = stream.read(buffer)
                if (read <= 0) {
                    eof = true
                    break
                }
                os.write(buffer, 0, read)
                copied += read
                // With full 64 KiB reads, progress fires at 256 KiB, 512 KiB, 768 KiB and so on.
                // There is no final report at end of file.
                if (copied - lastProgressAt >= 256L * 1024) {
                    lastProgressAt = copied
                    progress.emitProgress("save", null, copied, limit, false)
                }
            }
            // Leaving the loop without reaching end of file means it was cancelled.
            if (!eof) throw EngineException()
        }
    }
}
