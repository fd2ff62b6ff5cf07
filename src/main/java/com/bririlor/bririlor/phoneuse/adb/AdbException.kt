package com.bririlor.bririlor.phoneuse.adb

/**
 * Carries an [AdbError] category; the message is only the category name.
 */
class AdbException(val code: AdbError) : Exception(code.name)
