package com.bririlor.bririlor.phoneuse.shell.server;

public enum ImeTypeOutcome {
    SENT,
    SENT_RESTORE_PENDING,
    NOT_SENT,
    /**
     * UNKNOWN is kept apart from NOT_SENT, so callers can tell them apart.
     */
    UNKNOWN,
}
