// Stand-in for libcore's Linux system calls (behind android.system.Os), which under Robolectric do
// nothing or answer fixed values: symlink, chmod, rename, remove, open (O_CREAT, O_EXCL, O_NOFOLLOW,
// O_TRUNC, O_APPEND) and close, write, fsync, fstat, lstat, kill, getpid and getppid done for real on this
// machine through java.nio, the JDK's ProcessHandle and the shell's kill. The rest stays with
// Robolectric's ShadowLinux.
package standins;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowHostLinux extends ShadowLinux {
    /** The channel that owns each descriptor that open() handed out, kept until close(). */
    private static final Map<FileDescriptor, FileChannel> OPENED = new ConcurrentHashMap<>();

    @Implementation
    protected void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Path.of(newPath), Path.of(oldPath));
        } catch (IOException e) {
            throw errno("symlink", e);
        }
    }

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        try {
            Files.setAttribute(Path.of(path), "unix:mode", mode);
        } catch (IOException e) {
            throw errno("chmod", e);
        }
    }

    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            // An atomic move is rename(2) itself: it replaces what stands at newPath.
            Files.move(Path.of(oldPath), Path.of(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw errno("rename", e);
        }
    }

    @Implementation
    protected void remove(String path) throws ErrnoException {
        try {
            Files.delete(Path.of(path));
        } catch (IOException e) {
            throw errno("remove", e);
        }
    }

    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        Set<OpenOption> options = new HashSet<>();
        int access = flags & OsConstants.O_ACCMODE;
        if (access != OsConstants.O_WRONLY) options.add(StandardOpenOption.READ);
        if (access != OsConstants.O_RDONLY) options.add(StandardOpenOption.WRITE);
        if ((flags & OsConstants.O_CREAT) != 0) {
            options.add((flags & OsConstants.O_EXCL) != 0 ? StandardOpenOption.CREATE_NEW : StandardOpenOption.CREATE);
        }
        if ((flags & OsConstants.O_TRUNC) != 0) options.add(StandardOpenOption.TRUNCATE_EXISTING);
        if ((flags & OsConstants.O_APPEND) != 0) options.add(StandardOpenOption.APPEND);
        if ((flags & OsConstants.O_NOFOLLOW) != 0) options.add(LinkOption.NOFOLLOW_LINKS);
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int bit = 0; bit < 9; bit++) {
            if ((mode & (0400 >> bit)) != 0) permissions.add(PosixFilePermission.values()[bit]);
        }
        // Descriptors that their owners closed by other means (a FileInputStream over them) are dropped.
        OPENED.keySet().removeIf(fd -> !fd.valid());
        try {
            FileChannel channel = FileChannel.open(Path.of(path), options, PosixFilePermissions.asFileAttribute(permissions));
            FileDescriptor fd = ReflectionHelpers.getField(channel, "fd");
            OPENED.put(fd, channel);
            return fd;
        } catch (IOException e) {
            throw errno("open", e);
        }
    }

    /** close(2) for a descriptor that open() handed out (ShadowHostBlockGuardOs brings Os.close here). */
    static void close(FileDescriptor fd) throws ErrnoException {
        FileChannel channel = OPENED.remove(fd);
        if (channel == null) return;
        try {
            channel.close();
        } catch (IOException e) {
            throw errno("close", e);
        }
    }

    @Implementation
    protected int write(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount) throws ErrnoException {
        FileChannel channel = OPENED.get(fd);
        try {
            if (channel == null) {
                new FileOutputStream(fd).write(bytes, byteOffset, byteCount);
                return byteCount;
            }
            ByteBuffer source = ByteBuffer.wrap(bytes, byteOffset, byteCount);
            while (source.hasRemaining()) channel.write(source);
            return byteCount;
        } catch (NonWritableChannelException e) {
            throw new ErrnoException("write", OsConstants.EBADF, e);
        } catch (IOException e) {
            throw errno("write", e);
        }
    }

    @Implementation
    protected void fsync(FileDescriptor fd) throws ErrnoException {
        try {
            fd.sync();
        } catch (IOException e) {
            throw errno("fsync", e);
        }
    }

    @Override
    @Implementation
    protected StructStat fstat(FileDescriptor fd) throws ErrnoException {
        int number = ReflectionHelpers.getField(fd, "fd");
        if (number < 0) throw new ErrnoException("fstat", OsConstants.EBADF);
        // /proc/self/fd/N leads to what the descriptor holds, as fstat(2) sees it.
        return stat("fstat", Path.of("/proc/self/fd/" + number));
    }

    @Override
    @Implementation
    protected StructStat lstat(String path) throws ErrnoException {
        return stat("lstat", Path.of(path), LinkOption.NOFOLLOW_LINKS);
    }

    private static StructStat stat(String call, Path path, LinkOption... options) throws ErrnoException {
        try {
            Map<String, Object> a = Files.readAttributes(path, "unix:*", options);
            // st_blksize and st_blocks are not in the JDK's view; nothing in the app reads them.
            return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
                    (Integer) a.get("nlink"), (Integer) a.get("uid"), (Integer) a.get("gid"), (Long) a.get("rdev"),
                    (Long) a.get("size"), seconds(a.get("lastAccessTime")), seconds(a.get("lastModifiedTime")),
                    seconds(a.get("ctime")), 0, 0);
        } catch (IOException e) {
            throw errno(call, e);
        }
    }

    private static long seconds(Object time) {
        return ((FileTime) time).toMillis() / 1000;
    }

    @Implementation
    protected void kill(int pid, int signal) throws ErrnoException {
        signal(pid, signal);
    }

    @Implementation
    protected int getpid() {
        return (int) ProcessHandle.current().pid();
    }

    @Implementation
    protected int getppid() {
        return ProcessHandle.current().parent().map(parent -> (int) parent.pid()).orElse(0);
    }

    /** kill(2): signal 0 only asks whether the process is there; a negative pid names a process group. */
    static void signal(int pid, int signal) throws ErrnoException {
        if (pid > 0 && ProcessHandle.of(pid).isEmpty()) throw new ErrnoException("kill", OsConstants.ESRCH);
        if (signal == 0 && pid > 0) return;
        try {
            java.lang.Process kill = new ProcessBuilder("/bin/sh", "-c", "kill -s \"$0\" -- \"$1\"", String.valueOf(signal),
                    String.valueOf(pid)).redirectErrorStream(true).start();
            String output = new String(kill.getInputStream().readAllBytes());
            if (kill.waitFor() != 0) {
                throw new ErrnoException("kill", output.contains("No such process") ? OsConstants.ESRCH : OsConstants.EPERM);
            }
        } catch (IOException e) {
            throw errno("kill", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ErrnoException("kill", OsConstants.EINTR);
        }
    }

    /** The errno that the JDK's exception stands for. */
    static ErrnoException errno(String call, IOException e) {
        String message = String.valueOf(e.getMessage());
        int errno = e instanceof NoSuchFileException ? OsConstants.ENOENT
                : e instanceof FileAlreadyExistsException ? OsConstants.EEXIST
                : e instanceof AccessDeniedException ? OsConstants.EACCES
                : e instanceof NotDirectoryException ? OsConstants.ENOTDIR
                : e instanceof AtomicMoveNotSupportedException ? OsConstants.EXDEV
                : e instanceof DirectoryNotEmptyException || message.contains("Directory not empty") ? OsConstants.ENOTEMPTY
                : message.contains("symbolic links") ? OsConstants.ELOOP
                : message.contains("Is a directory") ? OsConstants.EISDIR
                : OsConstants.EIO;
        return new ErrnoException(call, errno, e);
    }
}
