/*
 * Builds a subclass's object on the first getInstance call and returns that same object on later
 * calls.
 */
package app.sensor;

public abstract class LazySingleton {
    public volatile Object instance;
    public final Object lock = new Object();

    public abstract Object createInstance();

    public final Object getInstance() {
        if (instance == null) {
            // lock: mutex guarding lazy init
            synchronized (lock) {
                // Checked again under the lock so that two threads passing the first check create
                // only one object; if createInstance returns null, the next call tries again.
                if (instance == null) {
                    instance = createInstance();
                }
            }
        }
        return instance;
    }
}
