package app.phoneuse

/**
 * The connection states the repository moves to on its own paths: a repaired pairing needs the
 * pairing window again.
 */
object RepositoryState {
    val NEEDS_REPAIR = ServiceState.WAITING_FOR_PAIRING_WINDOW
}
