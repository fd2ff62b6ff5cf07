/*
 * Immutable result that pairs the targetsUs list with a flag telling whether the list was cut
 * short by a frame limit, with value equality.
 */
package app.transcode;

import java.util.List;

public final class Plan {
    public final List targetsUs;
    public final boolean truncatedByMaxFrames;

    public Plan(List targetsUs, boolean truncatedByMaxFrames) {
        this.targetsUs = targetsUs;
        this.truncatedByMaxFrames = truncatedByMaxFrames;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (!(other instanceof Plan)) {
                return false;
            }
            Plan that = (Plan) other;
            // Equality uses the list's equals, so two plans match when their targets are equal
            // element by element in order and their flags agree.
            return !this.targetsUs.equals(that.targetsUs) ? false : this.truncatedByMaxFrames == that.truncatedByMaxFrames;
        }
    }

    public final int hashCode() {
        int multiplier = 31;
        // The hash is the list's hash times 31 plus the flag's Boolean.hashCode: an empty list
        // with true gives 1*31 + 1231 = 1262.
        return this.targetsUs.hashCode() * multiplier + Boolean.hashCode(this.truncatedByMaxFrames);
    }

    public final String toString() {
        return "Plan(targetsUs=" + this.targetsUs + ", truncatedByMaxFrames=" + this.truncatedByMaxFrames + ")";
    }
}
