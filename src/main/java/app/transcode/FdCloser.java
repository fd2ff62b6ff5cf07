/*
 * Kotlin no-argument function that closes one FileDescriptor with Os.close and returns Unit. Kind
 * 0 and every other kind value run the same close, so kind only tags the instance, and the FileOps
 * argument is not stored. A failure from Os.close, such as an ErrnoException for a descriptor that
 * is already closed, is caught and passed to ApsLocator.wrapException.
 */
package app.transcode;

import android.system.Os;

import java.io.FileDescriptor;

import app.galretec.util.ApsLocator;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class FdCloser implements Function0 {

    public final int kind;

    public final FileDescriptor fd;

    public FdCloser(FileOps fileOps, FileDescriptor fd, int kind) {
        this.kind = kind;
        this.fd = fd;
    }

    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                FileDescriptor fd = this.fd;
                try {
                    Os.close(fd);
                } catch (Throwable error) {
                    ApsLocator.wrapException(error);
                }
                return Unit.INSTANCE;
            }

            default: {
                FileDescriptor fd = this.fd;
                try {
                    Os.close(fd);
                } catch (Throwable error) {
                    ApsLocator.wrapException(error);
                }
                return Unit.INSTANCE;
            }

        }
    }
}
