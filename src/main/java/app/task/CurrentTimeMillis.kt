package app.task

/** Wall-clock time source for terminal records. */
internal object CurrentTimeMillis : () -> Long {
	/**
	 * Millisecond epoch time from the wall clock, so it can jump when the system clock is changed.
	 */
	override operator fun invoke(): Long = System.currentTimeMillis();
}
