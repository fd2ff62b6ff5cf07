package com.bririlor.bririlor.phoneuse.shell.server;

import kotlin.jvm.functions.Function1;

public interface PhoneSyncFileSystem {
    PhoneSyncStat lstat(String path);
    /**
     * The callback is passed as an l_2; the result is reported as a boolean.
     */
    boolean listNames(String dir, Function1 accept);
}
