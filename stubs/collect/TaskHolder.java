// Stand-in for a piece of the closed AMap location SDK (its task holders), which no registry here serves.
package collect;

/** Holds the object a background task works on. */
public class TaskHolder {
    public Object payload;
}
