/*
 * Immutable snapshot of a file's identity and type: inode, device, mode bits, and whether it is a
 * regular file, a directory or a symbolic link. Value equality covers all six fields. On POSIX
 * systems the same inode and device identify the same file.
 */
package app.transcode;

import app.support.HashUtils;

import com.google.crypto.tink.shaded.protobuf.T_2;

public final class MediaStat {
    public final long inode;
    public final long device;
    public final int mode;
    public final boolean isRegularFile;
    public final boolean isDirectory;
    public final boolean isSymbolicLink;

    public MediaStat(long inode, long device, int mode, boolean isRegularFile, boolean isDirectory, boolean isSymbolicLink) {
        this.inode = inode;
        this.device = device;
        this.mode = mode;
        this.isRegularFile = isRegularFile;
        this.isDirectory = isDirectory;
        this.isSymbolicLink = isSymbolicLink;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof MediaStat)) {
            return false;
        } else {
            MediaStat that = (MediaStat) other;
            // All six fields must match, so a change in mode or file type alone makes two stats
            // unequal even with the same inode and device.
            return this.inode != that.inode ? false : (this.device != that.device ? false : (this.mode != that.mode ? false : (this.isRegularFile != that.isRegularFile ? false : (this.isDirectory != that.isDirectory ? false : this.isSymbolicLink == that.isSymbolicLink))));
        }
    }

    public final int hashCode() {
        // inode's hash times 31 starts the chain, then device, mode and the first two booleans are
        // folded in through helper calls, each given 31. isSymbolicLink's Boolean.hashCode is
        // added last.
        int hash = HashUtils.combine(Long.hashCode(this.inode) * 31, 31, this.device);
        int combined = HashUtils.combineBoolean(HashUtils.combineBoolean(T_2.r(this.mode, hash, 31), 31, this.isRegularFile), 31, this.isDirectory);
        return Boolean.hashCode(this.isSymbolicLink) + combined;
    }

    public final String toString() {
        return "MediaStat(inode=" + this.inode + ", device=" + this.device + ", mode=" + this.mode + ", isRegularFile=" + this.isRegularFile + ", isDirectory=" + this.isDirectory + ", isSymbolicLink=" + this.isSymbolicLink + ")";
    }
}
