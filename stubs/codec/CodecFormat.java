// Stand-in for a piece of the closed AMap location SDK (its specific fence manager), which no
// registry here serves.
package codec;

import android.os.SystemClock;

import app.media.worker.LooperHolder;

import asset.AssetUtil;

import component.BaseLocationComponent;

/**
 * The specific fence manager: it loads the fence list from url (city fences when city is set) while
 * started. loader.load() marks a load now (lastLoadMs, elapsed realtime); registry holds the
 * fence plug-ins by name.
 */
public final class CodecFormat extends BaseLocationComponent {
    /** Loads the fences. */
    public final class Loader {
        public void load() {
            lastLoadMs = SystemClock.elapsedRealtime();
            loaded = true;
        }
    }

    public static AssetUtil registry;

    public final String url;
    public final boolean city;
    public final LooperHolder looperHolder;
    public final Loader loader = new Loader();
    public volatile long lastLoadMs;

    public CodecFormat(String url, boolean city, LooperHolder looperHolder) {
        this.url = url;
        this.city = city;
        this.looperHolder = looperHolder;
    }

    @Override
    public void requestUpdates() {
        loader.load();
    }

    @Override
    public void removeUpdates() {
        loaded = false;
    }
}
