// Stand-in for a piece of the closed AMap location SDK (a binding of a source to its user), which no registry here serves.
package binding;

/** Binds a source (a looper, a load's transition) to what uses it; kind says which form. */
public final class Binding {
    public final Object source;
    public final Object target;
    public final int kind;

    public Binding(Object source, Object target) {
        this.source = source;
        this.target = target;
        this.kind = 0;
    }

    public Binding(Object source, int kind) {
        this.source = source;
        this.target = null;
        this.kind = kind;
    }
}
