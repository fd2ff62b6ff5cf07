package com.bririlor.bririlor.phoneuse.shell.server;

/**
 * NO_TARGET is separate from NOT_APPLIED, so a missing field differs from a refused edit.
 */
public enum SetTextOutcome { APPLIED, NOT_APPLIED, NO_TARGET }
