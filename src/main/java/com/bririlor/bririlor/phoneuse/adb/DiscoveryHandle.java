/*
 * A discovery session that is started for one ADB service type and later stopped.
 */
package com.bririlor.bririlor.phoneuse.adb;

public interface DiscoveryHandle {
    void start(AdbService adbService);

    void stop();
}
