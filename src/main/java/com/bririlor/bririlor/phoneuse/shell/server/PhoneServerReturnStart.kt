/*
 * Builds an am start command for component, with string extras. The conversation id is added only
 * when it is non-null. RETURN sets phone_use_task_finished to 1, and any other ForegroundKind sets
 * phone_use_attention to 1.
 */
package com.bririlor.bririlor.phoneuse.shell.server

import app.adb.transport.ForegroundKind

internal object PhoneServerReturnStart {
    fun command(
        component: String,
        conversationId: String?,
        purpose: ForegroundKind = ForegroundKind.RETURN,
    ): List<String> =
        buildList {
            add("/system/bin/am")
            add("start")
            add("-n")
            add(component)
            // command("a/.B", null) yields [/system/bin/am, start, -n, a/.B, --es,
            // phone_use_task_finished, 1].
            if (conversationId != null) {
                add("--es")
                add("phone_use_conversation")
                add(conversationId)
            }
            when (purpose) {
                ForegroundKind.RETURN -> {
                    add("--es")
                    add("phone_use_task_finished")
                    add("1")
                }

                else -> {
                    add("--es")
                    add("phone_use_attention")
                    add("1")
                }
            }
        }
}
