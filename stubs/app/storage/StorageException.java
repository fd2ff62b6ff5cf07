// Stand-in for a piece of the closed AMap location SDK (its record store), which no registry here serves.
package app.storage;

/** The record store failed and has to be recovered. */
public class StorageException extends Exception {
    public StorageException(String message) {
        super(message);
    }
}
