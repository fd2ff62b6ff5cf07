// Stand-in for a piece of the closed AMap location SDK (its shared string and hash helpers, under the
// obfuscated name its callers use), which no registry here serves.
package com.google.crypto.tink.shaded.protobuf;

public final class T_2 {
    private T_2() {
    }

    /** One hash step over a float field: (hash(value) + acc) * factor. */
    public static int f(float value, int acc, int factor) {
        return (Float.hashCode(value) + acc) * factor;
    }

    /** One hash step over an int field: (acc + value) * factor. */
    public static int r(int value, int acc, int factor) {
        return (acc + value) * factor;
    }

    /** builder + a + b, as a string. */
    public static String m(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    /** a + b + c. */
    public static String k(String a, String b, String c) {
        return a + b + c;
    }

    /** A builder holding prefix, value and suffix, for more to be appended. */
    public static StringBuilder o(long value, String prefix, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }
}
