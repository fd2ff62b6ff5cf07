/*
 * Mutable settings record whose clone copies all four fields into a new instance; label shares the
 * same String reference.
 */
package media.settings;

public final class Settings2 {

    public int mode;
    public String label = "";
    public long size;
    public int count;

    @Override
    public final Object clone() {
        Settings2 settings = new Settings2();
        settings.mode = mode;
        settings.label = label;
        settings.size = size;
        settings.count = count;
        return settings;
    }
}
