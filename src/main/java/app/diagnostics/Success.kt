package app.diagnostics

import app.galretec.util.ApsLocator

/**
 * Successful result holding [value].
 */
data class Success(val value: Any?) : ApsLocator()
