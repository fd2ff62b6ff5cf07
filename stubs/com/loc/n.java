// Stand-in for a piece of the closed AMap location SDK (its network settings, under the obfuscated
// name its callers use), which no registry here serves.
package com.loc;

/** The network settings a client is started with: its timeout and whether HTTPS is used. */
public final class n {
    public long timeoutMs = 30000L;
    public boolean https = true;
}
