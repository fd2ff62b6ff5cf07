// Stand-in for a piece of the closed AMap location SDK (its request sources), which no registry here serves.
package connection;

/** The source a client request came from. */
public class JsonArray {
}
