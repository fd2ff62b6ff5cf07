// Stand-in for a piece of the closed AMap location SDK (its record store), which no registry here serves.
package app.cache.db;

import app.storage.StorageException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The record store: rows by table with the bytes held as primary (type 0) and secondary records;
 * evict drops the oldest rows of one kind until enough bytes are freed.
 */
public class SessionTask {
    /** The store's tables. */
    public static class Database {
        public final Map<String, List<RecordSize>> tables = new LinkedHashMap<>();

        public synchronized void insertAll(String table, List<RecordSize> rows) throws StorageException {
            if (rows == null) {
                throw new StorageException("no rows for " + table);
            }
            List<RecordSize> existing = tables.get(table);
            if (existing == null) {
                existing = new ArrayList<>();
                tables.put(table, existing);
            }
            existing.addAll(rows);
        }
    }

    public final Database database = new Database();
    public long primaryBytes;
    public long secondaryBytes;

    /** Drops the oldest rows until bytes are freed; secondary picks the secondary counter. Answers the bytes freed. */
    public synchronized long evict(long bytes, boolean secondary) {
        long freed = 0L;
        for (List<RecordSize> rows : database.tables.values()) {
            while (freed < bytes && !rows.isEmpty()) {
                freed += rows.remove(0).size;
            }
        }
        if (secondary) {
            secondaryBytes = Math.max(0L, secondaryBytes - freed);
        } else {
            primaryBytes = Math.max(0L, primaryBytes - freed);
        }
        return freed;
    }

    /** Starts the store over after a failure. */
    public synchronized void recover() {
        database.tables.clear();
        primaryBytes = 0L;
        secondaryBytes = 0L;
    }
}
