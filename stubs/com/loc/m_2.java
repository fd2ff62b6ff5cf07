// Stand-in for a piece of the closed AMap location SDK (its location client settings, under the
// obfuscated name its callers use), which no registry here serves.
package com.loc;

/** The location settings a client is started with: its interval and whether it needs the address. */
public final class m_2 {
    public long intervalMs = 2000L;
    public boolean needAddress;
}
