package com.bririlor.bririlor.phoneuse.adb

/** Error with a category and no secret or path material from the identity store. */
class AdbIdentityException(
    val code: AdbIdentityError,
) : Exception("ADB identity: ${code.name}")
