package s5;

import java.util.Arrays;

/**
 * Stand-in for the output-prefix key of Tink's primitive set, which Tink does not publish: two
 * prefixes are equal when their bytes are, so entries sharing a prefix land under one map key.
 */
public final class l_2 {
    private final byte[] prefix;

    public l_2(byte[] prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof l_2 && Arrays.equals(prefix, ((l_2) other).prefix);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(prefix);
    }
}
