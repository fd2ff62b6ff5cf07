package app.adb.transport;

import java.io.InputStream;
import java.io.OutputStream;

/** An open transport channel to the helper. */
public interface StreamChannel {
    /**
     * Fault class name reported by the underlying transport.
     */
    String getFaultClassName();

    void close();

    InputStream getInput();

    OutputStream getOutput();
}
