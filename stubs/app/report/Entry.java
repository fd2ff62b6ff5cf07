// Stand-in for a piece of the closed AMap location SDK (its upload records), which no registry here serves.
package app.report;

/** One record waiting for upload; size is what it adds to the pending bytes. */
public interface Entry {
    long size();
}
