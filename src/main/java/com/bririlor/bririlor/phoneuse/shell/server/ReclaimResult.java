package com.bririlor.bririlor.phoneuse.shell.server;

/**
 * Declaration order fixes ordinal() and values(); reordering changes both.
 */
public enum ReclaimResult {
    CLEAN,
    PENDING,
    NO_TARGET,
    HOLD,
}
