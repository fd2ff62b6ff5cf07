package app.cache.db;

import app.data.RawRecord;

/**
 * Wraps a type code and payload; flush sizes records from these.
 */
public final class Record extends RawRecord {

    public Record(int type, byte[] data) {
        super(type, data);
    }
}
