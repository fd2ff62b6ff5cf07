// Stand-in for a piece of the closed AMap location SDK (its client callbacks), which no registry here serves.
package client;

/** The callback of a client request. */
public interface ClientCallback {
}
