// Stand-in for a piece of the closed AMap location SDK (its handler callbacks: one class whose
// kind says which), which no registry here serves. It lives beside the code because it names the
// engine's classes.
package app.json;

import app.cache.db.DbManager;
import app.report.Entry;
import app.report.UploadPolicy;
import device.DeviceEventListener;

/**
 * Kind 6: the messages of a DbManager on its looper. 1 takes a record, 2 is the delayed flush, 3
 * the close, 4 the first turn after the start; an upload manager (an UploadPolicy config) uploads
 * where a store manager writes its records to the store. value is what the holder kinds hold.
 */
public final class JsonString implements DeviceEventListener {
    public final Object owner;
    public final int kind;
    public Object value;

    public JsonString(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onDeviceEvent(Object payload, int what, int arg1, int arg2) {
        if (kind != 6) {
            return;
        }
        DbManager manager = (DbManager) owner;
        boolean uploads = manager.config instanceof UploadPolicy;
        switch (what) {
            case 1:
                manager.addEntry((Entry) payload);
                return;
            case 2:
            case 4:
                if (uploads) {
                    manager.dispatch();
                } else {
                    manager.flush();
                }
                return;
            case 3:
                if (uploads) {
                    manager.dispatch();
                    manager.config = null;
                } else {
                    manager.flush();
                }
                return;
            default:
        }
    }
}
