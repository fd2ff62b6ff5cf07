// Stand-in for a piece of the closed AMap location SDK (its signal collection settings), which no registry here serves.
package app.gnss;

/** The settings a signal collection starts with; the collectors here use fixed values instead. */
public final class CollectConfig {
}
