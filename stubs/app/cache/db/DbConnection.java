// Stand-in for a piece of the closed AMap location SDK (its record store), which no registry here serves.
package app.cache.db;

/** The store a DbManager writes to (task: its SessionTask). */
public class DbConnection {
    public Object task;
}
