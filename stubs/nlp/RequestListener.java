// Stand-in for a piece of the closed AMap location SDK (its network location requests), which no registry here serves.
package nlp;

/** Told when a network location request gives up (reason 2: no answer in time, 3: no scan in time). */
public interface RequestListener {
    void onTimeout(int reason);
}
