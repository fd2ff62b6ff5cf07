// Stand-in for a piece of the closed AMap location SDK (its trace uploads), which no registry here serves.
package trace;

import org.json.JSONObject;

/** One trace uploader's settings, swapped whole under its lock. */
public class Uploader {
    public final Object lock = new Object();
    public JSONObject settings = new JSONObject();
}
