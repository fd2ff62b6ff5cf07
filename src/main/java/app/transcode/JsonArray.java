package app.transcode;

import java.util.ArrayList;

public final class JsonArray extends JsonElement {
    public final ArrayList items;

    public JsonArray(ArrayList items) {
        this.items = items;
    }

    public JsonArray() {
        this(new ArrayList());
    }

    /**
     * The value is converted by MediaRequest.toJsonValue before storing, so items added here are
     * JsonElements.
     */
    public final void add(Object value) {
        JsonElement element = MediaRequest.toJsonValue(value);
        this.items.add(element);
    }
}
