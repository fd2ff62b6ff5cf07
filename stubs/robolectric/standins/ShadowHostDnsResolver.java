// Stand-in for android.net.DnsResolver's query(network, name, type, flags, executor, signal, callback),
// which under Robolectric reaches the phone's native resolver and fails: it asks the DNS servers of the
// network (the given one, or the active network) over UDP port 53 as the phone's resolver does, and when
// the network lists none, this machine's resolver through InetAddress. Robolectric has no shadow of its own.
package standins;

import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.LinkProperties;
import android.net.Network;
import android.os.CancellationSignal;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadLocalRandom;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = DnsResolver.class, minSdk = 29)
public class ShadowHostDnsResolver {
    private static final int TIMEOUT_MS = 5_000;
    private static final int NXDOMAIN = 3;

    @Implementation
    protected void query(Network network, String domain, int nsType, int flags, Executor executor,
            CancellationSignal cancellationSignal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) return;
        ConnectivityManager connectivity =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network target = network != null ? network : connectivity.getActiveNetwork();
        LinkProperties link = target == null ? null : connectivity.getLinkProperties(target);
        List<InetAddress> servers = link == null ? List.of() : link.getDnsServers();
        DatagramSocket socket;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(TIMEOUT_MS);
        } catch (IOException e) {
            executor.execute(() -> callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, e)));
            return;
        }
        // A cancelled query delivers nothing; closing the socket ends its wait.
        if (cancellationSignal != null) cancellationSignal.setOnCancelListener(socket::close);
        Thread worker = new Thread(() -> {
            Runnable outcome;
            try {
                outcome = servers.isEmpty()
                        ? askThisMachine(domain, nsType, callback)
                        : askServers(socket, servers, domain, nsType, callback);
            } catch (DnsResolver.DnsException e) {
                outcome = () -> callback.onError(e);
            } finally {
                socket.close();
            }
            if (cancellationSignal != null && cancellationSignal.isCanceled()) return;
            Runnable delivered = outcome;
            executor.execute(() -> {
                if (cancellationSignal == null || !cancellationSignal.isCanceled()) delivered.run();
            });
        }, "dns-resolver-query");
        worker.setDaemon(true);
        worker.start();
    }

    private static Runnable askThisMachine(String domain, int nsType,
            DnsResolver.Callback<? super List<InetAddress>> callback) {
        List<InetAddress> answers = new ArrayList<>();
        try {
            for (InetAddress address : InetAddress.getAllByName(domain)) {
                if ((address instanceof Inet4Address) == (nsType == DnsResolver.TYPE_A)) answers.add(address);
            }
        } catch (UnknownHostException e) {
            return () -> callback.onAnswer(answers, NXDOMAIN);
        }
        return () -> callback.onAnswer(answers, 0);
    }

    /** Asks each server in turn; the first reply (an NXDOMAIN too) is the answer. */
    private static Runnable askServers(DatagramSocket socket, List<InetAddress> servers, String domain, int nsType,
            DnsResolver.Callback<? super List<InetAddress>> callback) throws DnsResolver.DnsException {
        int id = ThreadLocalRandom.current().nextInt(0x10000);
        byte[] query = question(id, domain, nsType);
        IOException failure = null;
        for (InetAddress server : servers) {
            try {
                socket.send(new DatagramPacket(query, query.length, new InetSocketAddress(server, 53)));
                DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
                do {
                    socket.receive(reply);
                } while (reply.getLength() < 2 || ((reply.getData()[0] & 0xff) << 8 | (reply.getData()[1] & 0xff)) != id);
                byte[] bytes = java.util.Arrays.copyOf(reply.getData(), reply.getLength());
                int rcode = bytes.length < 4 ? -1 : bytes[3] & 0x0f;
                List<InetAddress> answers = answers(bytes, nsType);
                return () -> callback.onAnswer(answers, rcode);
            } catch (IOException e) {
                if (socket.isClosed()) throw new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, e);
                failure = e;
            }
        }
        throw new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, failure);
    }

    private static byte[] question(int id, String domain, int nsType) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : domain.split("\\.")) {
            if (label.isEmpty()) continue;
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.writeBytes(bytes);
        }
        out.writeBytes(new byte[] {0, (byte) (nsType >> 8), (byte) nsType, 0, 1});
        return out.toByteArray();
    }

    /** The addresses of the reply's answer records of {@code nsType}. */
    private static List<InetAddress> answers(byte[] reply, int nsType) throws DnsResolver.DnsException {
        List<InetAddress> answers = new ArrayList<>();
        try {
            int questions = u16(reply, 4);
            int records = u16(reply, 6);
            int offset = 12;
            for (int i = 0; i < questions; i++) offset = skipName(reply, offset) + 4;
            for (int i = 0; i < records; i++) {
                offset = skipName(reply, offset);
                int type = u16(reply, offset);
                int length = u16(reply, offset + 8);
                offset += 10;
                if (offset + length > reply.length) throw new IndexOutOfBoundsException("record past the reply");
                if (type == nsType) answers.add(InetAddress.getByAddress(java.util.Arrays.copyOfRange(reply, offset, offset + length)));
                offset += length;
            }
        } catch (IndexOutOfBoundsException | UnknownHostException e) {
            throw new DnsResolver.DnsException(DnsResolver.ERROR_PARSE, e);
        }
        return answers;
    }

    private static int skipName(byte[] data, int offset) {
        while (true) {
            int length = data[offset] & 0xff;
            if (length == 0) return offset + 1;
            if ((length & 0xc0) == 0xc0) return offset + 2;
            offset += length + 1;
        }
    }

    private static int u16(byte[] data, int offset) {
        if (offset + 2 > data.length) throw new IndexOutOfBoundsException("short reply");
        return (data[offset] & 0xff) << 8 | (data[offset + 1] & 0xff);
    }
}
