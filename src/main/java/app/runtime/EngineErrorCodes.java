/*
 * Fixed set of engine error code strings, built once from an array so that checking a code is a
 * set membership test.
 */
package app.runtime;

import kotlin.collections.ArraysKt;

import java.util.Set;

public abstract class EngineErrorCodes {
   public static final Set errorCodes = ArraysKt.toSet(new String[]{"CLAUDE_ARGS_INVALID", "ENGINE_CLEANUP_IN_PROGRESS",
      "ENGINE_ORPHAN_NOT_REAPED", "RUNTIME_BINARY_MISSING", "PROJECT_DIR_INVALID", "RUNTIME_PRECONDITION_FAILED",
      "PROCESS_SPAWN_FAILED", "SUPERVISOR_PID_UNAVAILABLE"});
}
