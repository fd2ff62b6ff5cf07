// Stand-in for a piece of the closed AMap location SDK (its uploads), which no registry here serves.
package upload;

import kotlin.jvm.functions.Function0;

/** An upload job's action, run when its time comes. */
public class UploadScheduler {
    public Function0<?> action;
}
