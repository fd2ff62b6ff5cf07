// Stand-in for a piece of the closed AMap location SDK (the network service's configuration), which no
// registry here serves.
package service;

/** The app type the network service runs for. */
public final class ServiceConfig {
    public int appType;
}
