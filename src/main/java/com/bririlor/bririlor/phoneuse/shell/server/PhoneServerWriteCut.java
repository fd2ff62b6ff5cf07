package com.bririlor.bririlor.phoneuse.shell.server;

/**
 * Package-private: only code in this package can name these constants.
 */
enum PhoneServerWriteCut {
    STUCK_PEER,
    DELIVER_BY,
}
