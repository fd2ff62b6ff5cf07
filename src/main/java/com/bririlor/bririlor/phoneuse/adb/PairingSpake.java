/*
 * A closable two-step exchange: generate builds a message from input, process takes a message, and
 * both may throw PairingCryptoException.
 */
package com.bririlor.bririlor.phoneuse.adb;

import java.io.Closeable;

public interface PairingSpake extends Closeable {
    byte[] generate(byte[] input) throws PairingCryptoException;

    byte[] process(byte[] message) throws PairingCryptoException;
}
