package app.cache.db;

import app.model.JsonElement;

/**
 * Holds one byte count, starting at Long.MIN_VALUE unless built with the int constructor.
 */
public final class RecordSize {

    public long size;

    public RecordSize() {
        size = Long.MIN_VALUE;
    }

    public JsonElement snapshot() {
        return new JsonElement(this);
    }

    // Leaves size at zero.
    public RecordSize(int i) {}
}
