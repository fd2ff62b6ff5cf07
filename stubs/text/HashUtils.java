// Stand-in for a piece of the closed AMap location SDK (its string joiner), which no registry here
// serves.
package text;

public final class HashUtils {
    private HashUtils() {
    }

    /** A builder holding the parts one after another, for more to be appended. */
    public static StringBuilder concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder;
    }
}
