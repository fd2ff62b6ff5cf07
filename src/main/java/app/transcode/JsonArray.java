package app.transcode;

import java.util.ArrayList;

public final class JsonArray implements JsonValue {
    public final ArrayList items;

    public JsonArray(ArrayList items) {
        this.items = items;
    }

    public JsonArray() {
        this(new ArrayList());
    }

    /**
     * The value is converted by toJsonValue before storing, so items added here are
     * JsonValues.
     */
    public final void plusAssign(Object value) {
        add(value);
    }

    public final void add(Object value) {
        JsonValue element = JsonValueKt.toJsonValue(value);
        this.items.add(element);
    }
}
