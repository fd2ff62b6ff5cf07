// Stand-in for a piece of the closed AMap location SDK (its record store), which no registry here serves.
package app.cache.db;

import app.storage.StorageException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The record store: rows by table with the bytes held as primary (type 0) and secondary records;
 * evict drops the oldest rows until enough bytes are freed. The rows carry no kind, so the bytes
 * freed come off the asked kind's counter first and the rest off the other's.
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

    /** Drops the oldest rows until bytes are freed; secondary picks the counter taken first. Answers the bytes freed. */
    public synchronized long evict(long bytes, boolean secondary) {
        long freed = 0L;
        for (List<RecordSize> rows : database.tables.values()) {
            while (freed < bytes && !rows.isEmpty()) {
                freed += rows.remove(0).size;
            }
        }
        if (secondary) {
            long fromAsked = Math.min(secondaryBytes, freed);
            secondaryBytes -= fromAsked;
            primaryBytes = Math.max(0L, primaryBytes - (freed - fromAsked));
        } else {
            long fromAsked = Math.min(primaryBytes, freed);
            primaryBytes -= fromAsked;
            secondaryBytes = Math.max(0L, secondaryBytes - (freed - fromAsked));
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
