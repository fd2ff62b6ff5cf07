/*
 * Keeps an open FileDescriptor together with its MediaStat and a predicate, and releases it
 * through the supplied closeAction when closed.
 */
package app.transcode;

import java.io.FileDescriptor;

import app.collections.ActionFunction;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.functions.Function0;

public final class FileHandle implements AutoCloseable {
    public final FileDescriptor fd;
    public final MediaStat stat;
    public final Function1 predicate;
    public final Function0 closeAction;
    public boolean closed;

    public FileHandle(FileDescriptor fd, MediaStat stat, ActionFunction predicate, Function0 closeAction) {
        this.fd = fd;
        this.stat = stat;
        this.predicate = predicate;
        this.closeAction = closeAction;
    }

    public final void close() {
        if (this.closed) {
            return;
        }

        // closed is set before closeAction runs, so a closeAction that throws still leaves the
        // handle marked closed, and a later close will not retry it.
        this.closed = true;
        this.closeAction.invoke();
    }
}
