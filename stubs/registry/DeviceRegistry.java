// Stand-in for a piece of the closed AMap location SDK (its registry of sensor registrations), which no registry here serves.
package registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Which looper each sensor registration runs on. */
public final class DeviceRegistry {
    public static final DeviceRegistry instance = new DeviceRegistry();

    public final Map<Object, Object> devices = new ConcurrentHashMap<>();

    public void register(Object registration, Object device) {
        devices.put(registration, device);
    }
}
