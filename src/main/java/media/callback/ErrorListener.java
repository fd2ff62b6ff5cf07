/*
 * Callback that receives an int code when an error occurs.
 */
package media.callback;

public interface ErrorListener {
    public abstract void onError(int p);
}
