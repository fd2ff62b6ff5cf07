/*
 * Holds a LocalServerSocket and a LocalSocket together so both can be returned or passed as one
 * value.
 */
package app.transcode;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

public final class SocketPair {
    public final LocalServerSocket serverSocket;
    public final LocalSocket clientSocket;

    public SocketPair(LocalServerSocket serverSocket, LocalSocket clientSocket) {
        this.serverSocket = serverSocket;
        this.clientSocket = clientSocket;
    }
}
