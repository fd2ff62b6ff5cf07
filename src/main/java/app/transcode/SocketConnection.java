package app.transcode;

import android.net.LocalSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.util.concurrent.LinkedBlockingQueue;

import app.galretec.util.ApsLocator;

public final class SocketConnection {
    public final long connectionId;
    public final LocalSocket socket;
    public final BufferedInputStream input;
    public final BufferedOutputStream output;
    public final LinkedBlockingQueue sendQueue;
    public volatile boolean closing;
    public volatile boolean closed;

    public SocketConnection(long connectionId, LocalSocket socket, BufferedInputStream input, BufferedOutputStream output) {
        this.connectionId = connectionId;
        this.socket = socket;
        this.input = input;
        this.output = output;
        this.sendQueue = new LinkedBlockingQueue(64);
    }

    public final void close() {
        try {
            long deadline = System.currentTimeMillis() + 3000L;

            while (true) {
                if (!this.closing && System.currentTimeMillis() < deadline) {
                    Thread.sleep(5L);
                    continue;
                }

                this.closing = true;

                try {
                    this.sendQueue.offer("\u0000");
                } catch (Throwable error) {
                    ApsLocator.wrapException(error);
                }

                try {
                    LocalSocket socket = this.socket;
                    socket.close();
                } catch (Throwable error) {
                    ApsLocator.wrapException(error);
                }

                return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception (such as InterruptedException) without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
