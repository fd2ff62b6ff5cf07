// Stand-in for adbd's pairing service (one connection): TLS 1.3 as the server with the client's
// certificate asked for, the keying-material exporter mixed into the SPAKE2 password with the code shown,
// SPAKE2 as the server over the app's own libkeva_adb.so (JniSpake2), then the AES-128-GCM PeerInfo
// exchange; a client key received intact is paired.
package adbd;

import com.bririlor.bririlor.phoneuse.adb.JniSpake2;
import com.bririlor.bririlor.phoneuse.adb.PairingCrypto;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocket;
import org.conscrypt.Conscrypt;

final class AdbdPairing {
    private static final int PEER_INFO = 8192;
    private static boolean loaded;

    private final Adbd adbd;
    private final Socket socket;
    private long sent;
    private long received;

    AdbdPairing(Adbd adbd, Socket socket) {
        this.adbd = adbd;
        this.socket = socket;
    }

    void run() throws Exception {
        SSLSocket tls = adbd.tlsServer(socket, adbd.new ClientKeys(false));
        byte[] exported = Conscrypt.exportKeyingMaterial(tls, "adb-label\u0000", null, 64);
        DataInputStream in = new DataInputStream(tls.getInputStream());
        DataOutputStream out = new DataOutputStream(tls.getOutputStream());
        byte[] clientMessage = read(in, 0, 32);
        byte[] password = new byte[6 + exported.length];
        System.arraycopy(adbd.pairingCode.getBytes(StandardCharsets.US_ASCII), 0, password, 0, 6);
        System.arraycopy(exported, 0, password, 6, exported.length);
        byte[] key;
        synchronized (AdbdPairing.class) {
            if (!loaded) {
                System.loadLibrary("keva_adb");
                loaded = true;
            }
        }
        long spake = JniSpake2.INSTANCE.create(PairingCrypto.Role.SERVER,
                "adb pair server\u0000".getBytes(StandardCharsets.UTF_8), "adb pair client\u0000".getBytes(StandardCharsets.UTF_8));
        if (spake == 0) throw new IOException("SPAKE2 context failed");
        try {
            byte[] mine = JniSpake2.INSTANCE.generateMessage(spake, password);
            write(out, 0, mine);
            key = JniSpake2.INSTANCE.processMessage(spake, clientMessage);
        } finally {
            JniSpake2.INSTANCE.close(spake);
        }
        if (key == null) throw new IOException("SPAKE2 message refused");
        byte[] aesKey = hkdf(key);
        // Both ends send their PeerInfo, then read the other's: a wrong code shows as a PeerInfo that
        // does not decrypt, on both ends.
        byte[] info = new byte[PEER_INFO];
        info[0] = 1;
        byte[] guid = adbd.guid.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(guid, 0, info, 1, guid.length);
        write(out, 1, crypt(Cipher.ENCRYPT_MODE, aesKey, sent++, info));
        byte[] sealed = read(in, 1, PEER_INFO + 16);
        byte[] peer;
        try {
            peer = crypt(Cipher.DECRYPT_MODE, aesKey, received++, sealed);
        } catch (java.security.GeneralSecurityException wrongCode) {
            Adbd.log("pairing refused: the PeerInfo does not decrypt (wrong pairing code)");
            return;
        }
        if (peer[0] != 0) throw new IOException("PeerInfo is not an RSA public key");
        int end = 1;
        while (end < peer.length && peer[end] != 0) end++;
        String text = new String(peer, 1, end - 1, StandardCharsets.US_ASCII);
        BigInteger modulus = modulus(Base64.getDecoder().decode(text.split(" ", 2)[0]));
        adbd.paired(modulus);
        Adbd.log("paired " + text.substring(text.indexOf(' ') + 1));
    }

    /** The modulus of an Android RSA public key (adb's 524-byte struct: words, n0inv, n, rr, e, little-endian). */
    static BigInteger modulus(byte[] key) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(key).order(ByteOrder.LITTLE_ENDIAN);
        int words = buffer.getInt();
        if (words != 64 || key.length != 524) throw new IOException("not an adb RSA-2048 key");
        buffer.getInt();
        byte[] n = new byte[256];
        for (int i = 0; i < 256; i++) n[255 - i] = key[8 + i];
        return new BigInteger(1, n);
    }

    private static byte[] hkdf(byte[] secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        byte[] prk = mac.doFinal(secret);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update("adb pairing_auth aes-128-gcm key".getBytes(StandardCharsets.US_ASCII));
        return Arrays.copyOf(mac.doFinal(new byte[] {1}), 16);
    }

    private static byte[] crypt(int mode, byte[] key, long counter, byte[] input) throws Exception {
        byte[] nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(counter).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return cipher.doFinal(input);
    }

    private static byte[] read(DataInputStream in, int type, int length) throws IOException {
        int version = in.readUnsignedByte();
        int got = in.readUnsignedByte();
        int size = in.readInt();
        if (version != 1 || got != type || size != length) throw new IOException("bad pairing frame " + version + "/" + got + "/" + size);
        byte[] payload = new byte[size];
        in.readFully(payload);
        return payload;
    }

    private static void write(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeByte(1);
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }
}
