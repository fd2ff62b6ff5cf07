/*
 * Shared singleton record for the unknown case: resolveKind gives FontSource.UNKNOWN and
 * resolveHandler gives null.
 */
package records;

import fonts.FontSource;
import session.SessionTask;

public final class UnknownRecord extends AbstractRecord {
    public static final UnknownRecord INSTANCE = new UnknownRecord();

    @Override
    public final FontSource resolveKind() {
        return FontSource.UNKNOWN;
    }

    @Override
    public final SessionTask resolveHandler() {
        return null;
    }
}
