package com.bririlor.bririlor.phoneuse.shell.server;

public interface PhoneServerUiTreeProgress {
    /**
     * Returns a plain long; any meaning across reads rests with the implementation.
     */
    long progressEpoch();
}
