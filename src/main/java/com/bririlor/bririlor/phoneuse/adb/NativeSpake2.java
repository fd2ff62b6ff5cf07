/*
 * The native SPAKE2 calls share an opaque long handle, from create until close releases it.
 */
package com.bririlor.bririlor.phoneuse.adb;

public interface NativeSpake2 {
    void close(long handle);

    long create(PairingCrypto.Role role, byte[] secret, byte[] associatedData);

    byte[] generateMessage(long handle, byte[] input);

    byte[] processMessage(long handle, byte[] message);
}
