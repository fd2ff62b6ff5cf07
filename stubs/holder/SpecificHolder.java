// Stand-in for a piece of the closed AMap location SDK (the specific fences' handler slot), which no
// registry here serves.
package holder;

public final class SpecificHolder {
    /** The handler the specific fences post to, set once the collector hub runs. */
    public static volatile Object handler;

    private SpecificHolder() {
    }
}
