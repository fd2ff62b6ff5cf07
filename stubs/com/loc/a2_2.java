// Stand-in for a piece of the closed AMap location SDK (its listener info store, under the obfuscated
// name its callers use), which no registry here serves.
package com.loc;

import android.content.Context;

/** Keeps the newest listener info for the application. */
public final class a2_2 {
    public static volatile z0 current;
    public static volatile Context context;

    private a2_2() {
    }

    public static void a(Context appContext, z0 info) {
        context = appContext != null ? appContext.getApplicationContext() : null;
        current = info;
    }
}
