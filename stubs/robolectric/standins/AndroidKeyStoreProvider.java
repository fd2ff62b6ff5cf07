// Stand-in for the platform's "AndroidKeyStore" JCA provider (the keystore daemon behind it is a
// device): a KeyStore whose entries are files in a folder of the app's data (the private key as
// PKCS#8, its self-signed certificate as DER), and an EC KeyPairGenerator that takes the
// KeyGenParameterSpec as the app passes it (alias, curve or key size, certificate subject, serial and
// validity). Keys are software keys; signatures made with them are real.
package standins;

import android.security.keystore.KeyGenParameterSpec;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends java.security.Provider {
    public static final String NAME = "AndroidKeyStore";

    /** Puts a provider over [folder] last in the JVM's list, replacing one that an earlier app installed. */
    public static void install(File folder) {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider(folder));
    }

    private AndroidKeyStoreProvider(File folder) {
        super(NAME, "1.0", "Android keystore stand-in over " + folder);
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(folder);
            }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator(folder);
            }
        });
    }

    private static File keyFile(File folder, String alias) {
        return new File(folder, URLEncoder.encode(alias, StandardCharsets.UTF_8) + ".key");
    }

    private static File certificateFile(File folder, String alias) {
        return new File(folder, URLEncoder.encode(alias, StandardCharsets.UTF_8) + ".crt");
    }

    /** The key store: one .key and one .crt file per alias. */
    static final class Store extends KeyStoreSpi {
        private final File folder;

        Store(File folder) {
            this.folder = folder;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
            Files.createDirectories(folder.toPath());
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return certificateFile(folder, alias).isFile();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keyFile(folder, alias).isFile();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return engineContainsAlias(alias) && !engineIsKeyEntry(alias);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            File file = certificateFile(folder, alias);
            if (!file.isFile()) return null;
            try (InputStream in = Files.newInputStream(file.toPath())) {
                return CertificateFactory.getInstance("X.509").generateCertificate(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineIsKeyEntry(alias) ? engineGetCertificate(alias) : null;
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            File file = keyFile(folder, alias);
            if (!file.isFile()) return null;
            try {
                return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath())));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }

        /** Keystore entries need no password, so a null protection parameter is fine. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            if (engineIsKeyEntry(alias)) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) engineGetKey(alias, null), engineGetCertificateChain(alias));
            }
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new KeyStore.TrustedCertificateEntry(certificate);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keyFile(folder, alias).delete();
            certificateFile(folder, alias).delete();
        }

        @Override
        public Enumeration<String> engineAliases() {
            List<String> aliases = new ArrayList<>();
            String[] names = folder.list();
            for (String name : names == null ? new String[0] : names) {
                if (name.endsWith(".crt")) {
                    aliases.add(java.net.URLDecoder.decode(name.substring(0, name.length() - 4), StandardCharsets.UTF_8));
                }
            }
            return Collections.enumeration(aliases);
        }

        @Override
        public int engineSize() {
            return Collections.list(engineAliases()).size();
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            for (String alias : Collections.list(engineAliases())) {
                if (certificate.equals(engineGetCertificate(alias))) return alias;
            }
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            File file = certificateFile(folder, alias);
            return file.isFile() ? new Date(file.lastModified()) : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by this store's KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by this store's KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) {
            throw new UnsupportedOperationException("keys are made by this store's KeyPairGenerator");
        }
    }

    /** EC keys under a KeyGenParameterSpec, stored with a certificate that the key signs itself. */
    static final class Generator extends KeyPairGeneratorSpi {
        private final File folder;
        private KeyGenParameterSpec spec;

        Generator(File folder) {
            this.folder = folder;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Unsupported params class: " + params + ". Supported: KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore keys need a KeyGenParameterSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            try {
                KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                ec.initialize(curve instanceof ECGenParameterSpec ? curve
                        : new ECGenParameterSpec("secp" + (spec.getKeySize() > 0 ? spec.getKeySize() : 256) + "r1"));
                KeyPair pair = ec.generateKeyPair();
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                        spec.getCertificateSubject(), spec.getCertificateSerialNumber(), spec.getCertificateNotBefore(),
                        spec.getCertificateNotAfter(), spec.getCertificateSubject(), pair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
                Files.createDirectories(folder.toPath());
                Files.write(keyFile(folder, spec.getKeystoreAlias()).toPath(), pair.getPrivate().getEncoded());
                Files.write(certificateFile(folder, spec.getKeystoreAlias()).toPath(), certificate.getEncoded());
                return new KeyPair(certificate.getPublicKey(), pair.getPrivate());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (GeneralSecurityException | org.bouncycastle.operator.OperatorCreationException e) {
                throw new ProviderException("Failed to generate key pair", e);
            }
        }
    }
}
