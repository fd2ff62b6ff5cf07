/*
 * Holds a kind and an int set of flags, with helpers to add and test bits. When kind is 1,
 * toString shows the flags as a four-character code.
 */
package records;

import fonts.FontSource;

import java.util.HashMap;

public abstract class FlagHolder {
    public final int kind;
    public int flags;

    public abstract FontSource resolveKind();

    /**
     * Kind 2 returns early and leaves flags at 0; any other kind sets flags to 1.
     */
    public FlagHolder(byte b, int i) {
        this.kind = i;
        switch (i) {
            case 2:
                return;
            default:
                this.flags = 1;
                new HashMap();
                new HashMap();
                FontSource.UNKNOWN.getClass();
                return;
        }
    }

    /**
     * Builds a kind-1 holder whose flags are the given code, so toString renders them as
     * characters.
     */
    public FlagHolder(int i) {
        this.kind = 1;
        this.flags = i;
    }

    // Renders the four bytes of i, most significant first, as characters.
    public static String fourCharCode(int i) {
        // For example, 0x41424344 gives "ABCD".
        return "" + ((char) ((i >> 24) & 255)) + ((char) ((i >> 16) & 255)) + ((char) ((i >> 8) & 255)) + ((char) (i & 255));
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                return fourCharCode(this.flags);
            default:
                return super.toString();
        }
    }

    public void addFlags(int i) {
        this.flags = i | this.flags;
    }

    public boolean hasFlags(int i) {
        // True only when every bit of i is set in flags, so hasFlags(0) is always true.
        return (this.flags & i) == i;
    }
}
