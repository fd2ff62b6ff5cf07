// Stand-in for a piece of the closed AMap location SDK (its session factory), which no registry here
// serves.
package app.config;

import com.loc.z0;

/** Makes the records the SDK's auth listener fills and hands on. */
public final class SessionTask {
    private SessionTask() {
    }

    /** A new, empty auth record. */
    public static z0 createCodecInfo() {
        return new z0();
    }
}
