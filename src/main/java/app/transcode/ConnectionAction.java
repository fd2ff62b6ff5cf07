/*
 * Kotlin no-argument function over one SocketConnection, with behavior set by the constructor
 * used. The two-argument form ignores the server and builds kind 0, which shuts down the socket's
 * input and returns Unit. The one-argument form builds kind 1, which returns whether the
 * connection is not yet closed.
 */
package app.transcode;

import android.net.LocalSocket;

import kotlin.Unit;

import app.galretec.util.ApsLocator;

import kotlin.jvm.functions.Function0;

public final class ConnectionAction implements Function0 {

    public final int kind;

    public final SocketConnection connection;

    public ConnectionAction(MediaIpcServer server, SocketConnection connection) {
        this.kind = 0;
        this.connection = connection;
    }

    public ConnectionAction(SocketConnection connection) {
        this.kind = 1;
        this.connection = connection;
    }

    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                SocketConnection connection = this.connection;
                try {
                    LocalSocket socket = connection.socket;
                    // Any Throwable from reading the socket field or from shutdownInput is caught
                    // and passed to ApsLocator.wrapException, and Unit is then returned.
                    socket.shutdownInput();
                } catch (Throwable error) {
                    ApsLocator.wrapException(error);
                }
                return Unit.INSTANCE;
            }

            default: {
                return !this.connection.closed;
            }
        }
    }

}
