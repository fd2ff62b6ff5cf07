/*
 * Provides one lazily created, process-wide holder for a listener object; double-checked locking
 * on a volatile field lets concurrent first calls create only one instance.
 */
package app.gnss3;

public final class SharedInstance {
    public static final Object lock = new Object();
    public static volatile SharedInstance instance;
    public Object listener;

    public static SharedInstance getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SharedInstance();
                }
            }
        }
        return instance;
    }
}
