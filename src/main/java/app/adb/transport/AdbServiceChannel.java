/*
 * Forwards each StreamChannel call straight to the wrapped AdbServiceStream, so input, output,
 * close and the fault class name all come from that one stream, with nothing buffered or cached
 * here.
 */
package app.adb.transport;

import com.bririlor.bririlor.phoneuse.adb.AdbServiceStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Adapts an AdbServiceStream as a StreamChannel.
 */
public final class AdbServiceChannel implements StreamChannel {
    /**
     * Kept as given, so closing this channel closes the stream that other holders of it may still
     * use.
     */
    public final AdbServiceStream stream;

    public AdbServiceChannel(AdbServiceStream stream) {
        this.stream = stream;
    }

    @Override
    public String getFaultClassName() {
        return stream.faultClassName();
    }

    @Override
    public void close() {
        stream.close();
    }

    @Override
    public InputStream getInput() {
        return stream.inputStream();
    }

    @Override
    public OutputStream getOutput() {
        return stream.outputStream();
    }
}
