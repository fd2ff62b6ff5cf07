package com.bririlor.bririlor.phoneuse.shell.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface PhoneServerPeer {
    InputStream getInput() throws java.io.IOException;
    OutputStream getOutput() throws java.io.IOException;
    /**
     * close() declares no checked exception, unlike the two stream getters.
     */
    void close();
}
