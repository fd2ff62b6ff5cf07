/*
 * A closable byte channel that exposes input and output streams, can be switched to TLS with an
 * identity, and returns a byte array from exporter.
 */
package com.bririlor.bririlor.phoneuse.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLException;

public interface AdbChannel extends Closeable {

    void clearReadTimeout();

    byte[] exporter() throws AdbException, SSLException;

    InputStream getInput() throws IOException;

    OutputStream getOutput() throws IOException;

    /**
     * Setup can fail with JDK TLS exceptions and with IO errors, as well as with AdbException.
     */
    void startTls(AdbIdentity adbIdentity) throws NoSuchAlgorithmException, KeyManagementException, IOException, AdbException;
}
