// Stand-in for the platform's unix-domain sockets (android.net.LocalSocketImpl under LocalSocket and
// LocalServerSocket), which do nothing under Robolectric: a plain shadow over JDK 17's
// UnixDomainSocketAddress channels. Filesystem names are paths, abstract names are files in
// <tmpdir>/android-abstract-sockets, reserved names are /dev/socket/<name> (a path past sun_path's 108
// bytes goes through a short link in <tmpdir>); SO_TIMEOUT bounds reads and writes, and a peer running
// as this machine's user is reported with the app's uid.
package standins;

import android.net.Credentials;
import android.net.LocalSocketAddress;
import android.os.Process;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jdk.net.ExtendedSocketOptions;
import jdk.net.UnixDomainPrincipal;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowHostLocalSocketImpl {
    /** The socket behind each descriptor that LocalSocket hands out (LocalServerSocket(fd) shares it). */
    private static final Map<FileDescriptor, Endpoint> ENDPOINTS = new ConcurrentHashMap<>();

    @RealObject private Object real;

    private FileDescriptor fd() {
        return ReflectionHelpers.getField(real, "fd");
    }

    private Endpoint endpoint() throws IOException {
        FileDescriptor fd = fd();
        Endpoint endpoint = fd == null ? null : ENDPOINTS.get(fd);
        if (endpoint == null) throw new IOException("socket not created");
        return endpoint;
    }

    private static FileDescriptor register(Object impl, Endpoint endpoint) {
        FileDescriptor fd = new FileDescriptor();
        ENDPOINTS.put(fd, endpoint);
        ReflectionHelpers.setField(impl, "fd", fd);
        ReflectionHelpers.setField(impl, "mFdCreatedInternally", true);
        return fd;
    }

    @Implementation
    protected void create(int sockType) throws IOException {
        if (fd() != null) throw new IOException("LocalSocketImpl already has an fd");
        register(real, new Endpoint());
    }

    @Implementation
    protected void close() throws IOException {
        FileDescriptor fd = fd();
        if (fd == null) return;
        // As on the device, a socket made from someone else's descriptor leaves it open.
        if (ReflectionHelpers.<Boolean>getField(real, "mFdCreatedInternally")) {
            Endpoint endpoint = ENDPOINTS.remove(fd);
            if (endpoint != null) endpoint.close();
        }
        ReflectionHelpers.setField(real, "fd", null);
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        Endpoint endpoint = endpoint();
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            // The JDK listens on bind; listen() below only checks that it happened.
            server.bind(hostAddress(address, true));
        } catch (IOException e) {
            server.close();
            throw e;
        }
        endpoint.server = server;
    }

    @Implementation
    protected void listen(int backlog) throws IOException {
        if (endpoint().server == null) throw new IOException("socket not bound");
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
        ServerSocketChannel server = endpoint().server;
        if (server == null) throw new IOException("socket not bound");
        Endpoint endpoint = new Endpoint();
        endpoint.connected(server.accept());
        register(accepted, endpoint);
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        Endpoint endpoint = endpoint();
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.connect(hostAddress(address, false));
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        endpoint.connected(channel);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return endpoint().connectedOrThrow().input;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return endpoint().connectedOrThrow().output;
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        endpoint().connectedOrThrow().channel.shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        endpoint().connectedOrThrow().channel.shutdownOutput();
    }

    @Implementation
    protected void setOption(int optID, Object value) throws IOException {
        if (optID != SocketOptions.SO_TIMEOUT) throw new IOException("Unknown option: " + optID);
        endpoint().timeoutMs = (Integer) value;
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        UnixDomainPrincipal peer = endpoint().connectedOrThrow().channel.getOption(ExtendedSocketOptions.SO_PEERCRED);
        // The JDK names the peer's user but not its pid, which the app does not read.
        int uid = peer.user().getName().equals(System.getProperty("user.name")) ? Process.myUid() : hostUid(peer.user().getName());
        return new Credentials(0, uid, uid);
    }

    /** The host uid of a user of another name, from /etc/passwd (or the number the JDK gives). */
    private static int hostUid(String user) throws IOException {
        for (String line : Files.readAllLines(Path.of("/etc/passwd"))) {
            String[] fields = line.split(":");
            if (fields.length > 2 && fields[0].equals(user)) return Integer.parseInt(fields[2]);
        }
        return Integer.parseInt(user);
    }

    private static UnixDomainSocketAddress hostAddress(LocalSocketAddress address, boolean binding) throws IOException {
        String name = address.getName();
        Path path;
        switch (address.getNamespace()) {
            case FILESYSTEM:
                path = Path.of(name).toAbsolutePath();
                break;
            case RESERVED:
                path = Path.of("/dev/socket", name);
                break;
            default:
                // An abstract name lives as long as its socket: a file left by an earlier run is replaced.
                path = Path.of(System.getProperty("java.io.tmpdir"), "android-abstract-sockets", name);
                Files.createDirectories(path.getParent());
                if (binding) Files.deleteIfExists(path);
        }
        if (path.toString().getBytes(StandardCharsets.UTF_8).length < 108) return UnixDomainSocketAddress.of(path);
        // sun_path holds 108 bytes, and this machine's data folders are deeper than a device's: a longer
        // path is reached through a short link to its folder.
        Path folder = path.getParent();
        Path link = Path.of(System.getProperty("java.io.tmpdir"), "unix-" + Integer.toHexString(folder.toString().hashCode()));
        if (!Files.isSymbolicLink(link) || !Files.readSymbolicLink(link).equals(folder)) {
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, folder);
        }
        return UnixDomainSocketAddress.of(link.resolve(path.getFileName()));
    }

    /** One socket: listening ({@link #server}) or connected ({@link #channel}, non-blocking). */
    private static final class Endpoint {
        volatile ServerSocketChannel server;
        volatile SocketChannel channel;
        volatile int timeoutMs;
        Selector readable;
        Selector writable;
        InputStream input;
        OutputStream output;

        void connected(SocketChannel socket) throws IOException {
            socket.configureBlocking(false);
            readable = Selector.open();
            writable = Selector.open();
            socket.register(readable, SelectionKey.OP_READ);
            socket.register(writable, SelectionKey.OP_WRITE);
            input = new ChannelInput(this);
            output = new ChannelOutput(this);
            channel = socket;
        }

        Endpoint connectedOrThrow() throws IOException {
            if (channel == null) throw new SocketException("socket not connected");
            return this;
        }

        /** Waits until the selector's operation is ready, up to SO_TIMEOUT (0 waits for ever). */
        void await(Selector selector) throws IOException {
            try {
                int timeout = timeoutMs;
                long deadline = System.nanoTime() + timeout * 1_000_000L;
                while (selector.select(timeout == 0 ? 0 : Math.max(1, (deadline - System.nanoTime()) / 1_000_000L)) == 0) {
                    if (!channel.isOpen()) throw new SocketException("Socket closed");
                    if (timeout != 0 && System.nanoTime() >= deadline) throw new SocketTimeoutException("Try again");
                }
                selector.selectedKeys().clear();
            } catch (ClosedSelectorException e) {
                throw new SocketException("Socket closed");
            }
        }

        void close() throws IOException {
            if (server != null) server.close();
            if (channel != null) {
                readable.close();
                writable.close();
                channel.close();
            }
        }
    }

    private static final class ChannelInput extends InputStream {
        private final Endpoint endpoint;

        ChannelInput(Endpoint endpoint) {
            this.endpoint = endpoint;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            ByteBuffer target = ByteBuffer.wrap(buffer, offset, length);
            int count;
            while ((count = endpoint.channel.read(target)) == 0) endpoint.await(endpoint.readable);
            return count;
        }

        /** Closing either stream closes the socket, as on the device. */
        @Override
        public void close() throws IOException {
            endpoint.close();
        }
    }

    private static final class ChannelOutput extends OutputStream {
        private final Endpoint endpoint;

        ChannelOutput(Endpoint endpoint) {
            this.endpoint = endpoint;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
            ByteBuffer source = ByteBuffer.wrap(buffer, offset, length);
            while (source.hasRemaining()) {
                if (endpoint.channel.write(source) == 0) endpoint.await(endpoint.writable);
            }
        }

        @Override
        public void close() throws IOException {
            endpoint.close();
        }
    }
}
