// Stand-in for a piece of the closed AMap location SDK (its cache file cipher), which no registry here serves.
package crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts cache lines with AES-CBC under a key derived (SHA-256) from a tag. */
public final class CryptoUtil {
    private CryptoUtil() {
    }

    public static byte[] encrypt(byte[] data, String tag) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(String.valueOf(tag).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            System.arraycopy(key, 16, iv, 0, 16);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException("cache encryption failed", e);
        }
    }
}
