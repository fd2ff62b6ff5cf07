/*
 * Opens buffered input and output streams over a socket once, at construction, and ties their
 * lifetime to the socket, so closing this object closes the socket and with it both streams.
 */
package app.adb.transport;

import app.galretec.util.ApsLocator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

public final class SocketStreams implements Closeable {
    public final Socket socket;
    public final BufferedInputStream input;
    public final BufferedOutputStream output;

    /**
     * Fetching either socket stream can throw IOException, which propagates, so no instance exists
     * for a socket whose streams could not be opened.
     */
    public SocketStreams(Socket socket) throws IOException {
        this.socket = socket;
        this.input = new BufferedInputStream(socket.getInputStream());
        this.output = new BufferedOutputStream(socket.getOutputStream());
    }

    @Override
    public void close() {
        try {
            // Failures from closing the socket are caught and handed to ApsLocator.wrapException,
            // since close declares no checked exception.
            this.socket.close();
        } catch (Throwable th) {
            ApsLocator.wrapException(th);
        }
    }
}
