// Stand-in for a piece of the closed AMap location SDK (its ephemeris listener), which no registry
// here serves.
package ephemeris;

/** Told of each broadcast ephemeris file the engine gets, with the scene it is for. */
public interface EphemerisListener {
    void loadEphemeris(String filePath, String scene);
}
