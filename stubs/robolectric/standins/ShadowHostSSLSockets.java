// Stand-in for android.net.ssl.SSLSockets, which under Robolectric knows only the platform's own
// Conscrypt and not the org.conscrypt sockets that Robolectric hands out: both calls go to that Conscrypt.
package standins;

import android.net.ssl.SSLSockets;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import org.conscrypt.Conscrypt;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SSLSockets.class, minSdk = 29)
public class ShadowHostSSLSockets {
    @Implementation
    protected static boolean isSupportedSocket(SSLSocket socket) {
        return Conscrypt.isConscrypt(socket);
    }

    /** The RFC 5705 exporter of the socket's TLS session. */
    @Implementation
    protected static byte[] exportKeyingMaterial(SSLSocket socket, String label, byte[] context, int length)
            throws SSLException {
        if (!isSupportedSocket(socket)) throw new IllegalArgumentException("Socket is not a supported socket.");
        return Conscrypt.exportKeyingMaterial(socket, label, context, length);
    }
}
