// Stand-in for a piece of the closed AMap location SDK (its handler callback), which no registry here serves.
package device;

/** Receives the messages a worker handler dispatches: the object, what, arg1 and arg2. */
public interface DeviceEventListener {
    void onDeviceEvent(Object payload, int event, int arg1, int arg2);
}
