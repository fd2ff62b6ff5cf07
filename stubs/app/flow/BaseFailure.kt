// Stand-in for DataStore's State, Data and Final (androidx.datastore.core), the versioned states of
// a store's data that the lambdas copied in app/flow test; datastore-core keeps them internal.
package app.flow

/** A state of the store's data; [version] grows with each write. */
abstract class BaseFailure(@JvmField val version: Int)

/** The data read at [version]. */
class SessionTask(val value: Any?, version: Int) : BaseFailure(version)

/** The store is closed: no data follows. */
class ClientConnection : BaseFailure(Int.MAX_VALUE)
