// Stand-in for one adbd transport on the Wireless-debugging connect port: the client's CNXN, adbd's
// STLS, TLS 1.3 with a paired client key only, adbd's CNXN banner, then streams (OPEN/OKAY/WRTE/CLSE with
// one write credit each way) to the services shell: and sync:.
package adbd;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

final class AdbdConnection {
    static final int CNXN = 0x4e584e43;
    static final int STLS = 0x534c5453;
    static final int OPEN = 0x4e45504f;
    static final int OKAY = 0x59414b4f;
    static final int CLSE = 0x45534c43;
    static final int WRTE = 0x45545257;
    static final int MAX_DATA = 256 * 1024;
    static final String BANNER = "device::ro.product.name=keva_standin;ro.product.model=adbd_standin;"
            + "ro.product.device=standin;features=stat_v2,ls_v2";

    private final Adbd adbd;
    private final Socket socket;
    private InputStream in;
    private OutputStream out;
    private int peerMaxData = MAX_DATA;
    private int nextId = 1;
    private final Map<Integer, Stream> streams = new ConcurrentHashMap<>();

    AdbdConnection(Adbd adbd, Socket socket) {
        this.adbd = adbd;
        this.socket = socket;
    }

    void run() throws Exception {
        in = socket.getInputStream();
        out = socket.getOutputStream();
        int[] hello = readPacket();
        if (hello[0] != CNXN) throw new IOException("expected CNXN");
        peerMaxData = Math.min(hello[2], MAX_DATA);
        send(STLS, 0x01000000, 0, new byte[0]);
        int[] stls = readPacket();
        if (stls[0] != STLS) throw new IOException("expected STLS");
        var tls = adbd.tlsServer(socket, adbd.new ClientKeys(true));
        in = tls.getInputStream();
        out = tls.getOutputStream();
        send(CNXN, 0x01000001, MAX_DATA, (BANNER + "\u0000").getBytes(StandardCharsets.US_ASCII));
        try {
            while (true) {
                int[] header = readPacket();
                byte[] payload = lastPayload;
                switch (header[0]) {
                    case OPEN -> open(header[1], new String(payload, StandardCharsets.UTF_8).replace("\u0000", ""));
                    case WRTE -> {
                        Stream stream = streams.get(header[2]);
                        if (stream == null) continue;
                        try {
                            stream.inbound.write(payload);
                            stream.inbound.flush();
                        } catch (IOException serviceGone) {
                            // the service no longer reads its input
                        }
                        send(OKAY, stream.localId, stream.remoteId, new byte[0]);
                    }
                    case OKAY -> {
                        Stream stream = streams.get(header[2]);
                        if (stream != null) stream.credit.release();
                    }
                    case CLSE -> {
                        Stream stream = streams.remove(header[2]);
                        if (stream != null) stream.peerClosed();
                    }
                    default -> throw new IOException("unexpected packet " + Integer.toHexString(header[0]));
                }
            }
        } finally {
            for (Stream stream : streams.values()) stream.peerClosed();
        }
    }

    private void open(int remoteId, String service) throws IOException {
        int localId = nextId++;
        Service body;
        if (service.startsWith("shell:")) {
            String command = service.substring("shell:".length());
            body = stream -> DeviceShell.serve(adbd.root, command, stream.input(), stream.output());
        } else if (service.equals("sync:")) {
            body = stream -> new AdbdSync(adbd.root, stream.input(), stream.output()).run();
        } else if (service.startsWith("localabstract:")) {
            body = stream -> localAbstract(service.substring("localabstract:".length()), stream);
        } else {
            Adbd.log("service refused: " + service);
            send(CLSE, 0, remoteId, new byte[0]);
            return;
        }
        Stream stream = new Stream(localId, remoteId);
        streams.put(localId, stream);
        Thread thread = new Thread(() -> {
            try {
                if (!service.startsWith("localabstract:")) send(OKAY, localId, remoteId, new byte[0]);
                body.serve(stream);
            } catch (Exception e) {
                Adbd.log(service.split(":", 2)[0] + ": stream ended: " + e);
            } finally {
                stream.close();
            }
        }, "adbd-" + service.split(":", 2)[0]);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * localabstract:NAME: connects to the device's abstract socket NAME (the host stand-ins keep abstract
     * names as files in <tmpdir>/android-abstract-sockets), then relays both ways. A helper JVM takes
     * seconds to come up here, so the socket is waited for a while before the stream is refused.
     */
    private void localAbstract(String name, Stream stream) throws Exception {
        java.nio.file.Path path = java.nio.file.Path.of(System.getProperty("java.io.tmpdir"), "android-abstract-sockets", name);
        java.nio.channels.SocketChannel channel = null;
        long deadline = System.currentTimeMillis() + 9_000L;
        while (channel == null) {
            try {
                channel = java.nio.channels.SocketChannel.open(java.net.UnixDomainSocketAddress.of(path));
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > deadline) throw new IOException("localabstract:" + name + ": " + notYet.getMessage());
                Thread.sleep(100);
            }
        }
        try (java.nio.channels.SocketChannel socket = channel) {
            send(OKAY, stream.localId, stream.remoteId, new byte[0]);
            InputStream fromSocket = java.nio.channels.Channels.newInputStream(socket);
            OutputStream toSocket = java.nio.channels.Channels.newOutputStream(socket);
            Thread up = new Thread(() -> {
                try {
                    stream.input().transferTo(toSocket);
                    socket.shutdownOutput();
                } catch (IOException ignored) {
                }
            }, "adbd-localabstract-in");
            up.setDaemon(true);
            up.start();
            fromSocket.transferTo(stream.output());
        }
    }

    private interface Service {
        void serve(Stream stream) throws Exception;
    }

    /** One stream: what the client writes arrives on input(); output() sends WRTE, one at a time. */
    private final class Stream {
        final int localId;
        final int remoteId;
        final Semaphore credit = new Semaphore(1);
        final PipedInputStream reader = new PipedInputStream(1 << 20);
        final PipedOutputStream inbound;
        volatile boolean closed;

        Stream(int localId, int remoteId) throws IOException {
            this.localId = localId;
            this.remoteId = remoteId;
            inbound = new PipedOutputStream(reader);
        }

        InputStream input() {
            return reader;
        }

        OutputStream output() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] data, int offset, int length) throws IOException {
                    while (length > 0) {
                        int chunk = Math.min(length, peerMaxData);
                        try {
                            while (!credit.tryAcquire(100, TimeUnit.MILLISECONDS)) {
                                if (closed) throw new IOException("stream closed");
                            }
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                        if (closed) throw new IOException("stream closed");
                        byte[] part = new byte[chunk];
                        System.arraycopy(data, offset, part, 0, chunk);
                        send(WRTE, localId, remoteId, part);
                        offset += chunk;
                        length -= chunk;
                    }
                }
            };
        }

        /** The service ended: adbd closes its side (the client answers with its CLSE). */
        void close() {
            if (closed) return;
            closed = true;
            try {
                credit.tryAcquire(5, TimeUnit.SECONDS);
                send(CLSE, localId, remoteId, new byte[0]);
            } catch (Exception ignored) {
            }
            try {
                inbound.close();
            } catch (IOException ignored) {
            }
        }

        /** The client closed the stream: the service's input ends; adbd answers with its own CLSE. */
        void peerClosed() {
            try {
                inbound.close();
            } catch (IOException ignored) {
            }
            if (!closed) {
                closed = true;
                try {
                    send(CLSE, localId, remoteId, new byte[0]);
                } catch (IOException ignored) {
                }
            }
        }
    }

    private byte[] lastPayload;

    /** Reads one packet: {command, arg0, arg1}; its payload is left in lastPayload. */
    private int[] readPacket() throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[24];
        data.readFully(header);
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = fields.getInt();
        int arg0 = fields.getInt();
        int arg1 = fields.getInt();
        int length = fields.getInt();
        fields.getInt();
        int magic = fields.getInt();
        if (magic != ~command || length < 0 || length > MAX_DATA) throw new IOException("bad packet header");
        lastPayload = new byte[length];
        data.readFully(lastPayload);
        return new int[] {command, arg0, arg1};
    }

    private synchronized void send(int command, int arg0, int arg1, byte[] payload) throws IOException {
        int sum = 0;
        for (byte b : payload) sum += b & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command);
        out.write(header.array());
        out.write(payload);
        out.flush();
    }
}
