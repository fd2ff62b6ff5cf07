// Stand-in for a piece of the closed AMap location SDK (something that refreshes its data), which no registry here serves.
package refresh;

public interface Refresher {
    void refresh();
}
