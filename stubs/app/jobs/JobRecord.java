// Stand-in for a piece of the closed AMap location SDK (a job's result callback), which no registry here serves.
package app.jobs;

/** Takes a job's result. */
public interface JobRecord {
    void onResult(Object result);
}
