/*
 * Identifies a cache entry by the inherited label plus a tag and a URL; equals and hashCode both
 * cover all three fields, so equal keys hash alike.
 */
package app.cache.key;

import app.util.Hashing;

import java.util.Objects;

public final class CacheKey extends IodSatelliteListener {
    public final String tag;

    public final String url;

    public CacheKey(String prefix, String tag, String url) {
        super(prefix);
        this.tag = tag;
        this.url = url;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        // Requiring the exact same class means a subclass instance never equals a CacheKey.
        if (other == null || getClass() != other.getClass()) return false;
        CacheKey key = (CacheKey) other;
        return label.equals(key.label) && Objects.equals(tag, key.tag) && Objects.equals(url, key.url);
    }

    @Override
    public final int hashCode() {
        // The label is folded in through Hashing.combine with seed 527 and factor 31, then tag is
        // added and the sum multiplied by 31, then url is added.
        int result = Hashing.combine(label, 527, 31);
        result = 31 * (result + (tag != null ? tag.hashCode() : 0));
        result = result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        // The tag is left out of this text.
        return label + ": url=" + url;
    }
}
