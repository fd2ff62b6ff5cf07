package app.store

import androidx.datastore.core.DataMigration
import kotlin.coroutines.Continuation

/**
 * The transform that runs data migrations inside one updateData call: each migration that asks for
 * it migrates the data in turn, and its cleanUp is added to cleanUps, to run once the update is
 * done.
 */
class MigrationBlock(
    private val migrations: List<*>,
    private val cleanUps: MutableList<suspend () -> Unit>,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (Any?) -> Any? {
    override suspend fun invoke(startingData: Any?): Any? {
        var data = startingData
        for (item in migrations) {
            @Suppress("UNCHECKED_CAST")
            val migration = item as DataMigration<Any?>
            if (migration.shouldMigrate(data)) {
                cleanUps.add { migration.cleanUp() }
                data = migration.migrate(data)
            }
        }
        return data
    }
}
