// Stand-in for a piece of the closed AMap location SDK (the age monitors' start task), which no
// registry here serves.
package receiver;

/** Posted once the cell and Wi-Fi age monitors exist: it marks their data fresh from now. */
public final class AgeConfigListener implements Runnable {
    public final Object binding;
    public final AgeMonitor[] monitors;

    public AgeConfigListener(Object binding, AgeMonitor... monitors) {
        this.binding = binding;
        this.monitors = monitors;
    }

    @Override
    public void run() {
        for (AgeMonitor monitor : monitors) {
            if (monitor != null) {
                monitor.touch();
            }
        }
    }
}
