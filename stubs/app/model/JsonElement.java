// Stand-in for a piece of the closed AMap location SDK (its record snapshots), which no registry here serves.
package app.model;

/** A snapshot holding the value it was taken of. */
public class JsonElement {
    public final Object value;

    public JsonElement(Object value) {
        this.value = value;
    }
}
