package strings;

/**
 * String joining helpers shared by the GL renderer's error messages.
 */
public final class StringFormat {
    private StringFormat() {
    }

    /** The two strings one after the other. */
    public static String concat(String first, String second) {
        return first + second;
    }

    /** The three strings one after the other. */
    public static String formatAll(String first, String second, String third) {
        return first + second + third;
    }
}
