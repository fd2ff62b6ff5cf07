/*
 * Walks a directory tree and deletes each regular file whose name starts with `._`, whose size is
 * at most 4096 bytes and whose first four bytes match RuntimePackDeployer.headerPrefix. Each
 * deletion increments the caller's shared IntRef, which the caller reads once the walk ends.
 */
package app.runtime

import java.io.FileInputStream
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.Arrays
import kotlin.jvm.internal.Ref

/**
 * Deletes small regular `._` files under [root] whose first four bytes
 * equal [RuntimePackDeployer.headerPrefix], counting deletions in
 * [deletedCount].
 */
internal class AppleDoubleCleaner(val root: Path, val deletedCount: Ref.IntRef) : SimpleFileVisitor<Path>() {
    /**
     * Symbolic links and the top-level `root` directory are not descended.
     */
    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (Files.isSymbolicLink(dir)) return FileVisitResult.SKIP_SUBTREE
        val relative = root.relativize(dir)
        // Only a direct child of root named exactly `root` is skipped: root/root is pruned, but
        // root/a/root is walked.
        if (relative.nameCount == 1 && relative.toString() == "root") return FileVisitResult.SKIP_SUBTREE
        return FileVisitResult.CONTINUE
    }

    /**
     * Unreadable files are kept; walking always continues.
     */
    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        var qualifies = false
        // Name, type and size are checked before any read, so large or non-regular files are never
        // opened.
        if (attrs.isRegularFile && file.fileName.toString().startsWith("._") && attrs.size() <= 4096L) {
            try {
                val header = ByteArray(4)
                // A file shorter than four bytes yields a read below 4, so it fails the check
                // below.
                val read = FileInputStream(file.toFile()).use { stream -> stream.read(header) }
                qualifies = read == 4 && Arrays.equals(header, RuntimePackDeployer.headerPrefix)
            } catch (e: IOException) {
            }
        }
        if (qualifies) {
            try {
                // The count rises only when deleteIfExists returns true, so a file that vanished
                // first is not counted.
                if (Files.deleteIfExists(file)) deletedCount.element++
            } catch (e: IOException) {
            }
        }
        return FileVisitResult.CONTINUE
    }
}
