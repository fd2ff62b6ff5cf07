/*
 * Builds and parses epoch:engine:generation tokens, using one lazily computed epoch for every
 * token built here.
 */
package app.task

import app.phone.ipc.PhoneProbeTask

/** Native instance tokens have the form `epoch:engine:generation`. */
object TokenCodec {
	val epoch = lazy(PhoneProbeTask(16));

	fun currentToken(generation: Long, engine: String): String =
			(epoch.value as String) + ":" + engine + ":" + generation;

	fun parseToken(token: String): Parts? {
		val parts = token.split(':');
		// A missing or non-numeric generation fails toLongOrNull, so "e:x:" gives null.
		if (parts.size != 3 || parts[0].isEmpty() || parts[1].isEmpty())
			return null;
		val generation = parts[2].toLongOrNull() ?: return null;
		return Parts(parts[0], parts[1], generation);
	}
}
