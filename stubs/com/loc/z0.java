// Stand-in for a piece of the closed AMap location SDK (its listener info, under the obfuscated name
// its callers use), which no registry here serves.
package com.loc;

/** The auth information handed to the SDK's listeners. */
public final class z0 {
    public volatile Object info;

    public void a(Object info) {
        this.info = info;
    }
}
