/*
 * Wraps a JSON boolean with value equality: two instances are equal exactly when their booleans
 * match, and the hash is Boolean.hashCode, which is 1231 for true and 1237 for false.
 */
package app.transcode;

public final class JsonBoolean implements JsonValue {
    public final boolean value;

    public JsonBoolean(boolean value) {
        this.value = value;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof JsonBoolean)) {
            return false;
        } else {
            JsonBoolean that = (JsonBoolean) other;
            return this.value == that.value;
        }
    }

    public final int hashCode() {
        return Boolean.hashCode(this.value);
    }

    public final String toString() {
        // The string form is labelled JsonBool rather than the class name.
        return "JsonBool(value=" + this.value + ")";
    }
}
