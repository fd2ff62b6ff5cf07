/*
 * Loads the installation ADB identity from a private file, or generates and stores one when no
 * file exists. loadOrCreate takes an in-process monitor, then an exclusive lock on adbkey.lock,
 * and only then either validates and parses adbkey through readIdentity or creates an identity and
 * writes it through publish. The record holds a magic number, a version, a length-prefixed PKCS#8
 * private key and a length-prefixed DER certificate. Every unexpected exception becomes an
 * AdbIdentityException carrying STORAGE or CORRUPT, so callers only ever see AdbIdentityError
 * categories.
 */
package com.bririlor.bririlor.phoneuse.adb

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFilePermissions
import java.security.KeyFactory
import java.security.Signature
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAKeyGenParameterSpec

/**
 * Owns the installation ADB identity below app-private noBackupFilesDir.
 *
 * The adbkey file uses a small fully-parsed binary layout and is created using a
 * same-directory temporary file followed by ATOMIC_MOVE. A sibling lock file
 * serializes creation across processes.
 */
class AdbIdentityStore(
    noBackupDirectory: File,
    private val beforePublish: () -> Unit = {},
) {
    constructor(context: Context) : this(context.noBackupFilesDir)

    private val directory = noBackupDirectory.toPath().resolve("phone_use")
    private val keyPath = directory.resolve("adbkey")

    // The monitor is needed because a FileChannel lock is held for the whole JVM, so a second
    // thread locking the same file would get OverlappingFileLockException instead of waiting.
    fun loadOrCreate(): AdbIdentity = synchronized(processLock) {
        try {
            prepareDirectory()
            val lockPath = directory.resolve("adbkey.lock")
            val lockAttributes = attributesOrNull(lockPath)
            // Attributes are read without following links, so a symlink or directory at the lock
            // path fails here before it is opened.
            if (lockAttributes != null && !lockAttributes.isRegularFile) {
                fail(AdbIdentityError.STORAGE)
            }
            FileChannel.open(
                lockPath,
                setOf(StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS),
                privateFile,
            ).use { channel ->
                // Re-assert owner-only permissions in case an existing lock file was more permissive.
                Files.setPosixFilePermissions(
                    lockPath,
                    privatePermissions,
                )
                channel.lock().use {
                    val attributes = attributesOrNull(keyPath)
                    if (attributes != null) {
                        // A quick gate before any read; readIdentity rechecks the size on the open
                        // channel and the parser then enforces the exact layout.
                        if (!attributes.isRegularFile || attributes.size() !in 13..MAX_SIZE.toLong()) {
                            fail(AdbIdentityError.CORRUPT)
                        }
                        Files.setPosixFilePermissions(keyPath, privatePermissions)
                        readIdentity()
                    } else {
                        // A new identity is created only when adbkey is absent; an existing file
                        // that fails validation is reported as CORRUPT and never overwritten.
                        AdbIdentity.generate().also(::publish)
                    }
                }
            }
        } catch (e: AdbIdentityException) {
            // Rethrown as-is so CORRUPT and CERTIFICATE_EXPIRED are not flattened into STORAGE by
            // the catch-all below.
            throw e
        } catch (_: Exception) {
            fail(AdbIdentityError.STORAGE)
        }
    }

    private fun prepareDirectory() {
        try {
            Files.createDirectory(directory, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
        } catch (_: FileAlreadyExistsException) {
            // An existing path must be a real directory; a symlink counts as not a directory here
            // because links are not followed.
            attributesOrNull(directory)?.takeIf { it.isDirectory } ?: fail(AdbIdentityError.STORAGE)
        }
        // Applied again because the creation attribute is subject to the umask and an existing
        // directory keeps its old mode.
        Files.setPosixFilePermissions(directory, PosixFilePermissions.fromString("rwx------"))
    }

    private fun publish(identity: AdbIdentity) {
        val private = identity.privateKey.encoded
        val certificate = identity.certificate.encoded
        // The 16 bytes are four ints: magic, version and the two length prefixes; a 1,200-byte key
        // and an 800-byte certificate give a 2,016-byte payload.
        val payload = ByteBuffer.allocate(16 + private.size + certificate.size)
            .putInt(MAGIC).putInt(VERSION)
            .putInt(private.size).put(private)
            .putInt(certificate.size).put(certificate)
            .array()
        // The encoded key copy is zeroed once it is in the payload; the payload itself is zeroed
        // in the finally block.
        private.fill(0)
        var temporary: Path? = null
        try {
            // Created in the same directory so the later ATOMIC_MOVE is a rename within one
            // filesystem, with rw------- from the start.
            temporary = Files.createTempFile(directory, ".adbkey-", ".tmp", privateFile)
            FileChannel.open(temporary, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS).use { channel ->
                val buffer = ByteBuffer.wrap(payload)
                while (buffer.hasRemaining()) channel.write(buffer)
                channel.force(true)
            }
            // Runs after the data is synced but before it becomes visible; if it throws, the
            // temporary file is deleted and loadOrCreate reports STORAGE.
            beforePublish()
            // Other readers see either no adbkey or a complete one, never a partly written file.
            Files.move(temporary, keyPath, StandardCopyOption.ATOMIC_MOVE)
            // Syncing the directory makes the rename itself durable.
            FileChannel.open(directory, StandardOpenOption.READ).use { it.force(true) }
        } finally {
            payload.fill(0)
            // After a successful move the temporary file no longer exists, so this only removes
            // leftovers from a failed write.
            temporary?.let { Files.deleteIfExists(it) }
        }
    }

    private fun readIdentity(): AdbIdentity {
        val bytes = FileChannel.open(keyPath, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
            val size = channel.size()
            if (size !in 13..MAX_SIZE.toLong()) fail(AdbIdentityError.CORRUPT)
            val buffer = ByteBuffer.allocate(size.toInt())
            // A read returning -1 before the buffer is full means the file ended early and is
            // treated as CORRUPT.
            while (buffer.hasRemaining()) if (channel.read(buffer) < 0) fail(AdbIdentityError.CORRUPT)
            buffer.array()
        }
        return try {
            val buffer = ByteBuffer.wrap(bytes)
            // Any require failure throws IllegalArgumentException, which the catch-all turns into
            // CORRUPT.
            require(buffer.int == MAGIC && buffer.int == VERSION)
            val privateSize = buffer.int
            // Strictly greater ensures the key bytes, the 4-byte certificate length and at least
            // one certificate byte all remain.
            require(privateSize in 1..4096 && buffer.remaining() > privateSize + 4)
            val private = ByteArray(privateSize).also { buffer.get(it) }
            val privateKey = try {
                KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(private))
            } finally {
                private.fill(0)
            }
            val certSize = buffer.int
            // Exact equality rejects trailing bytes after the certificate.
            require(certSize in 1..4096 && buffer.remaining() == certSize)
            val certBytes = ByteArray(certSize).also { buffer.get(it) }
            val certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(certBytes.inputStream()) as X509Certificate
            // Re-encoding must reproduce the stored bytes exactly, so any non-canonical encoding
            // the parser accepted is refused.
            require(certificate.encoded.contentEquals(certBytes))

            val publicKey = certificate.publicKey as RSAPublicKey
            val rsaPrivate = privateKey as RSAPrivateCrtKey
            // Checks the key shape that AdbIdentity.generate produces, 2048-bit with exponent F4,
            // and that both keys share the same modulus and exponent.
            require(
                publicKey.modulus.bitLength() == 2048 &&
                    publicKey.publicExponent == RSAKeyGenParameterSpec.F4 &&
                    rsaPrivate.modulus == publicKey.modulus &&
                    rsaPrivate.publicExponent == publicKey.publicExponent,
            )
            require(certificate.subjectX500Principal == certificate.issuerX500Principal)
            // The OID for SHA-256 with RSA, so the certificate must be a self-issued SHA-256 RSA
            // certificate.
            require(certificate.sigAlgOID == "1.2.840.113549.1.1.11")
            certificate.verify(publicKey)
            // A sign-then-verify round trip shows the private key really belongs to the
            // certificate's public key.
            val proof = "Keva ADB identity self-check".toByteArray(Charsets.UTF_8)
            val signer = Signature.getInstance("SHA256withRSA")
            signer.initSign(privateKey)
            signer.update(proof)
            val signature = signer.sign()
            signer.initVerify(publicKey)
            signer.update(proof)
            require(signer.verify(signature))
            // Only expiry gets its own code; a certificate that is not yet valid falls to the
            // catch-all and is reported as CORRUPT.
            try {
                certificate.checkValidity()
            } catch (_: CertificateExpiredException) {
                fail(AdbIdentityError.CERTIFICATE_EXPIRED)
            }
            AdbIdentity(privateKey, certificate)
        } catch (e: AdbIdentityException) {
            throw e
        } catch (_: Exception) {
            fail(AdbIdentityError.CORRUPT)
        } finally {
            // The raw file bytes are zeroed on every exit, whether success or failure.
            bytes.fill(0)
        }
    }

    private fun attributesOrNull(path: Path): BasicFileAttributes? = try {
        Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    } catch (_: NoSuchFileException) {
        null
    }

    private fun fail(code: AdbIdentityError): Nothing = throw AdbIdentityException(code)

    companion object {
        // Defined in the companion object, so every store instance in the process uses the same
        // monitor.
        private val processLock = Any()
        private const val MAGIC = 0x4B414442 // "KADB"
        private const val VERSION = 1
        // The file size cap, while the private key and the certificate are each limited to 4096
        // bytes by the parser.
        private const val MAX_SIZE = 16_384
        private val privatePermissions = PosixFilePermissions.fromString("rw-------")
        private val privateFile = PosixFilePermissions.asFileAttribute(privatePermissions)
    }
}
