package app.transcode;

public final class JsonNull extends JsonElement {
    /**
     * One shared instance stands for JSON null.
     */
    public static final JsonNull INSTANCE = new JsonNull();
}
