package com.bririlor.bririlor.phoneuse.shell.server;

/**
 * Declaration order fixes ordinal() and values(); reordering changes both.
 */
public enum ImeRecovery {
    RESTORE,
    DROP,
    HOLD,
}
