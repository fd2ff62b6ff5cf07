package app.common;

/**
 * The steps that generated equals/hashCode/toString bodies share: fold one more field into a
 * 31-based hash, or append one more field to a description.
 */
public final class HashUtils {
    private HashUtils() {
    }

    /** One hash step over a long field: (acc + hash(value)) * factor. */
    public static int combine(int acc, int factor, long value) {
        return (acc + Long.hashCode(value)) * factor;
    }

    /** The same step, as the value-class descriptions name it. */
    public static int mixLong(int acc, int factor, long value) {
        return combine(acc, factor, value);
    }

    /** One hash step over a boolean field: (acc + hash(value)) * factor. */
    public static int mixBoolean(int acc, int factor, boolean value) {
        return (acc + Boolean.hashCode(value)) * factor;
    }

    /** Appends prefix, value and suffix. */
    public static void appendBetween(StringBuilder builder, String prefix, long value, String suffix) {
        builder.append(prefix).append(value).append(suffix);
    }

    /** Appends the last value and the closing suffix, and returns the whole text. */
    public static String finish(StringBuilder builder, long value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }

    /** The same as [finish], as the gesture descriptions name it. */
    public static String appendLong(StringBuilder builder, long value, String suffix) {
        return finish(builder, value, suffix);
    }

    /** prefix + value + suffix. */
    public static String wrapInt(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}
