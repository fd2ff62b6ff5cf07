package app.notice

/** The overlay's handoff notice (the task that puts the capsule into HANDOFF) as the IPC admission names it. */
typealias HandoffNotice = HandoffTask
