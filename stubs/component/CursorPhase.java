// Stand-in for a piece of the closed AMap location SDK (the registry of specific fence locators),
// which no registry here serves.
package component;

import java.util.LinkedHashMap;
import java.util.Map;

/** The specific fence locators that may run, by their marker ("2", "3", ...), with their class. */
public final class CursorPhase {
    public static final Map<String, Class<?>> locators = new LinkedHashMap<>();

    private CursorPhase() {
    }
}
