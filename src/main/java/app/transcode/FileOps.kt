package app.transcode

import android.os.Build
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import app.collections.ActionFunction
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException

private typealias StatSnapshot = MediaStat
private typealias Handle = FileHandle

/**
 * A stat snapshot, with the file type flags named as the stat conversion passes them. The
 * parameter order differs from the constructor's, which the named call does not mind.
 */
private fun MediaStat(
  isSymlink: Boolean,
  inode: Long,
  device: Long,
  mode: Int,
  isRegularFile: Boolean,
  isDirectory: Boolean,
): MediaStat = StatSnapshot(inode, device, mode, isRegularFile, isDirectory, isSymlink)

/**
 * A handle on [fd]. A write handle comes with an [fsyncAction]; it carries a writer of bytes to
 * [fd], which a read handle lacks.
 */
private fun FileHandle(
  fd: FileDescriptor,
  stat: MediaStat,
  fsyncAction: (() -> Unit)?,
  closeAction: () -> Unit,
): FileHandle = Handle(fd, stat, if (fsyncAction != null) ActionFunction(fd, 5) else null, closeAction)

/**
 * Converts an Android [StructStat] to a [MediaStat], decoding the file type
 * from its mode.
 */
private fun StructStat.toFileStat(): MediaStat = MediaStat(
  inode = st_ino,
  device = st_dev,
  mode = st_mode,
  isRegularFile = OsConstants.S_ISREG(st_mode),
  isDirectory = OsConstants.S_ISDIR(st_mode),
  isSymlink = OsConstants.S_ISLNK(st_mode),
)

/**
 * File operations on raw POSIX descriptors opened through [Os].
 */
class FileOps {
  /**
   * Creates a new file for write, failing if anything already exists at
   * [path].
   */
  fun openNewForWrite(path: String): FileHandle {
    // O_CLOEXEC (27+) so the fd is never inherited across a fork/exec; gated on
    // the API level because OsConstants.O_CLOEXEC does not exist before 27.
    val fd = Os.open(
      path,
      OsConstants.O_CREAT or OsConstants.O_EXCL or OsConstants.O_WRONLY or
        OsConstants.O_NOFOLLOW or
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) OsConstants.O_CLOEXEC else 0),
      OsConstants.S_IRUSR or OsConstants.S_IWUSR,
    )
    // Stat first; close the fresh fd if fstat throws so it is never leaked.
    val st = try {
      Os.fstat(fd).toFileStat()
    } catch (e: Throwable) {
      // runCatching keeps a close failure from replacing the fstat error rethrown next.
      runCatching { Os.close(fd) }
      throw e
    }
    // Only write handles carry an fsync action; openForRead passes null.
    return FileHandle(
      fd = fd,
      stat = st,
      fsyncAction = { Os.fsync(fd) },
      // Best-effort close on dispose.
      closeAction = {
        runCatching { Os.close(fd) }
      },
    )
  }

  /**
   * Returns the stat of [path] without following a final symlink, or null if
   * it cannot be read.
   */
  fun statNoFollow(path: String): MediaStat? {
    // lstat describes a symlink itself rather than its target. Every failure, including a missing
    // path, becomes null, so null does not tell missing from unreadable.
    return try {
      Os.lstat(path).toFileStat()
    } catch (_: Throwable) {
      null
    }
  }

  // Unlike openRegularInput, this has no O_NOFOLLOW, so a symlink at path is followed. The mode
  // argument has no effect without O_CREAT.
  fun openForRead(path: String): FileHandle {
    // O_CLOEXEC (27+) so the fd is never inherited across a fork/exec; gated on
    // the API level because OsConstants.O_CLOEXEC does not exist before 27.
    val fd = Os.open(
      path,
      OsConstants.O_RDONLY or
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) OsConstants.O_CLOEXEC else 0),
      OsConstants.S_IRUSR or OsConstants.S_IWUSR,
    )
    // Stat first; close the fresh fd if fstat throws so it is never leaked.
    val st = try {
      Os.fstat(fd).toFileStat()
    } catch (e: Throwable) {
      runCatching { Os.close(fd) }
      throw e
    }
    return FileHandle(
      fd = fd,
      stat = st,
      fsyncAction = null,
      // Best-effort close on dispose.
      closeAction = {
        runCatching { Os.close(fd) }
      },
    )
  }

  /**
   * Opens [path] through a no-follow descriptor ([OsConstants.O_NOFOLLOW]) and
   * confirms the opened descriptor is a regular file via [OsConstants.S_ISREG]
   * on the [StructStat.st_mode] of its descriptor-bound [Os.fstat]. Closes the
   * fd and throws if not regular.
   */
  fun openRegularInput(path: String): FileInputStream {
    // O_CLOEXEC (27+) so the fd is never inherited across a fork/exec; gated on
    // the API level because OsConstants.O_CLOEXEC does not exist before 27.
    val fd = Os.open(
      path,
      OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW or
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) OsConstants.O_CLOEXEC else 0),
      OsConstants.S_IRUSR or OsConstants.S_IWUSR,
    )
    // Close the fresh fd if fstat fails or the file is not regular so it is
    // never leaked, then rethrow.
    try {
      val st = Os.fstat(fd)
      // The type check runs on the opened descriptor, so it applies to the file actually read,
      // whatever the path names later.
      if (!OsConstants.S_ISREG(st.st_mode)) throw IOException("input is not a regular file: $path")
    } catch (e: Throwable) {
      runCatching { Os.close(fd) }
      throw e
    }
    // From here the fd is owned by the returned stream and is not closed in this method.
    return FileInputStream(fd)
  }

  fun openInputStream(path: String): FileInputStream = openRegularInput(path)

  fun remove(path: String) = removeFile(path)

  /** Best-effort removal — never throws. */
  fun removeFile(path: String) {
    runCatching { Os.remove(path) }
  }

  // FileOps holds no state, so these four instances behave identically.
  companion object {
    val PRIMARY: FileOps = FileOps()

    val SECONDARY: FileOps = FileOps()

    val TERTIARY: FileOps = FileOps()

    val QUATERNARY: FileOps = FileOps()

    /**
     * Returns the [ContentType] whose [ContentType.value] matches, or null if none.
     */
    @JvmStatic
    fun findByName(name: String): ContentType? =
      ContentType.entries.firstOrNull { it.value == name }
  }
}
