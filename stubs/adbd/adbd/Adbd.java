// Stand-in for the phone's own adbd with Wireless debugging on, on loopback TCP: the pairing port
// (TLS 1.3 with a client certificate, the keying-material exporter, SPAKE2 as the server, the PeerInfo
// exchange), the connect port (CNXN, STLS, TLS with a paired key, streams: shell:, sync:), a small device
// root (/storage/emulated/0 = /sdcard, /system/bin with the device tools the app's commands name), and the
// mDNS records of both ports, delivered to the app's NsdManager while it runs.
package adbd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

public final class Adbd implements AutoCloseable {
    public static final String PAIRING_TYPE = "_adb-tls-pairing._tcp";
    public static final String CONNECT_TYPE = "_adb-tls-connect._tcp";

    public final String pairingCode;
    public final File root;
    final String guid;
    final KeyPair serverKey;
    final X509Certificate serverCertificate;
    /** The RSA moduli of the keys paired so far (adbd's adb_keys). */
    final Set<BigInteger> pairedKeys = Collections.synchronizedSet(new java.util.HashSet<>());
    private final ServerSocket pairingServer;
    private final ServerSocket connectServer;
    private final Context app;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private volatile boolean closed;
    private volatile boolean pairingShown = true;

    private Adbd(Context app, String code, File root) throws Exception {
        this.app = app;
        this.root = root;
        SecureRandom random = new SecureRandom();
        this.pairingCode = code != null ? code : String.format("%06d", random.nextInt(1_000_000));
        this.guid = "adb-KEVA" + Long.toHexString(random.nextLong() & 0xffffffL) + "-" + Integer.toHexString(random.nextInt(0xffffff));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        serverKey = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        serverCertificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=adbd"), BigInteger.ONE, new Date(now - 86_400_000L), new Date(now + 10 * 365 * 86_400_000L),
                new X500Name("CN=adbd"), serverKey.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(serverKey.getPrivate())));
        DeviceShell.prepare(root);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        pairingServer = new ServerSocket(0, 8, loopback);
        connectServer = new ServerSocket(0, 8, loopback);
        accept(pairingServer, "adbd-pairing", socket -> new AdbdPairing(this, socket).run());
        accept(connectServer, "adbd-connect", socket -> new AdbdConnection(this, socket).run());
        new Handler(Looper.getMainLooper()).post(new Mdns());
        Runtime.getRuntime().addShutdownHook(new Thread(DeviceShell::killStarted));
    }

    /** Starts the stand-in with [code] shown as the pairing code (6 random digits when null), over a new device root. */
    public static Adbd start(Context app, String code) throws Exception {
        return new Adbd(app, code, Files.createTempDirectory("adbd-device").toFile());
    }

    public int getPairingPort() {
        return pairingServer.getLocalPort();
    }

    public int getConnectPort() {
        return connectServer.getLocalPort();
    }

    /** The keys paired so far. */
    public Set<BigInteger> pairedKeys() {
        return Set.copyOf(pairedKeys);
    }

    /** The host file of device path [path] (/sdcard, /storage, /system, /data). */
    public File device(String path) {
        return DeviceShell.hostFile(root, path);
    }

    @Override
    public void close() {
        closed = true;
        try {
            pairingServer.close();
            connectServer.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        DeviceShell.killStarted();
        try (var files = java.nio.file.Files.walk(root.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /** A pairing succeeded: the pairing dialog closes, so its record is no longer announced. */
    void paired(BigInteger modulus) {
        pairedKeys.add(modulus);
        pairingShown = false;
    }

    private interface Session {
        void run(Socket socket) throws Exception;
    }

    private void accept(ServerSocket server, String name, Session session) {
        Thread thread = new Thread(() -> {
            while (!closed) {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (IOException e) {
                    return;
                }
                sockets.add(socket);
                Thread worker = new Thread(() -> {
                    try {
                        session.run(socket);
                    } catch (Exception e) {
                        log(name + " session ended: " + e);
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                        sockets.remove(socket);
                    }
                }, name + "-session");
                worker.setDaemon(true);
                worker.start();
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    static void log(String line) {
        System.err.println("[adbd] " + line);
    }

    /** A TLS 1.3 server socket over [socket] that asks for the client's certificate and checks it with [trust]. */
    SSLSocket tlsServer(Socket socket, X509TrustManager trust) throws Exception {
        SSLContext context = SSLContext.getInstance("TLSv1.3", org.conscrypt.Conscrypt.newProvider());
        context.init(new KeyManager[] {new ServerKeys()}, new TrustManager[] {trust}, new SecureRandom());
        SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
        tls.setUseClientMode(false);
        tls.setNeedClientAuth(true);
        tls.setEnabledProtocols(new String[] {"TLSv1.3"});
        tls.startHandshake();
        return tls;
    }

    /** Checks client certificates: every one on the pairing port, only paired keys on the connect port. */
    final class ClientKeys implements X509TrustManager {
        private final boolean pairedOnly;

        ClientKeys(boolean pairedOnly) {
            this.pairedOnly = pairedOnly;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) throw new CertificateException("no client certificate");
            if (!pairedOnly) return;
            if (!(chain[0].getPublicKey() instanceof RSAPublicKey key) || !pairedKeys.contains(key.getModulus())) {
                throw new CertificateException("client key is not paired");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("server only");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private final class ServerKeys implements X509KeyManager {
        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return new String[] {"adbd"};
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return "RSA".equals(keyType) ? "adbd" : null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return new X509Certificate[] {serverCertificate};
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return serverKey.getPrivate();
        }
    }

    /**
     * The device's mDNS responder as the app's NsdManager sees it: each browse of a type adbd announces
     * gets the service, each resolve of it the loopback address and port. Runs on the main looper.
     */
    private final class Mdns implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Map<Object, Boolean> answered = new IdentityHashMap<>();

        @Override
        public void run() {
            if (closed) return;
            try {
                ShadowNsdManager nsd = Shadow.extract(app.getSystemService(NsdManager.class));
                if (pairingShown) announce(nsd, PAIRING_TYPE, guid, getPairingPort());
                announce(nsd, CONNECT_TYPE, guid, getConnectPort());
            } catch (java.util.ConcurrentModificationException retryNextRound) {
                // the app browsed or resolved meanwhile on another thread
            }
            handler.postDelayed(this, 50);
        }

        private void announce(ShadowNsdManager nsd, String type, String name, int port) {
            for (String asked : new String[] {type, type + "."}) {
                for (NsdManager.DiscoveryListener listener : listOf(nsd.getDiscoveryListeners(asked))) {
                    if (answered.put(listener, true) != null) continue;
                    NsdServiceInfo found = new NsdServiceInfo();
                    found.setServiceName(name);
                    found.setServiceType(asked);
                    listener.onServiceFound(found);
                    log("mDNS: " + name + "." + asked + " found");
                }
                NsdServiceInfo key = new NsdServiceInfo();
                key.setServiceName(name);
                key.setServiceType(asked);
                for (NsdManager.ResolveListener listener : listOf(nsd.getResolveListeners(key))) {
                    if (answered.put(listener, true) != null) continue;
                    NsdServiceInfo resolved = new NsdServiceInfo();
                    resolved.setServiceName(name);
                    resolved.setServiceType(asked);
                    resolved.setHost(InetAddress.getLoopbackAddress());
                    resolved.setPort(port);
                    listener.onServiceResolved(resolved);
                    log("mDNS: " + name + "." + asked + " resolved to port " + port);
                }
            }
        }
    }

    private static <T> List<T> listOf(List<T> listeners) {
        return listeners == null ? List.of() : new ArrayList<>(listeners);
    }

    /** The JVM options a hosted app_process main gets: this JVM's, less agents. */
    static List<String> jvmOptions() {
        List<String> options = new ArrayList<>();
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (argument.startsWith("--add-opens") || argument.startsWith("-D") || argument.startsWith("-Xmx")) options.add(argument);
        }
        return options;
    }

    static String classPath() {
        String path = System.getProperty("surefire.test.class.path");
        return path != null && !path.isEmpty() ? path : System.getProperty("java.class.path");
    }

}
