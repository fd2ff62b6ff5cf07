// Stand-in for a piece of the closed AMap location SDK (its command state: the app's scene,
// foreground, navigation and iod commands and their listeners), which no registry here serves.
package command;

import com.amap.location.support.bean.location.AmapLocation;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The commands the app sends to the engine, kept as the engine's current state. mode is the
 * location scene ("loc_scene"), sceneId and sessionFlag the last iod scene and its confidence.
 */
public final class CommandConfig {
    @SuppressWarnings("rawtypes")
    public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
    public static volatile boolean enabled = true;
    public static volatile boolean active = true;
    public static volatile boolean ready = true;
    public static volatile boolean offline;
    public static volatile boolean foreground;
    public static volatile boolean naviEnabled;
    public static volatile int mode;
    public static volatile int connectionType;
    public static volatile int signalStrength;
    public static volatile int sceneId = -1;
    public static volatile int sessionFlag = -1;
    public static volatile AmapLocation currentLocation;

    private CommandConfig() {
    }

    /** Takes one command with its values into the state. */
    public static void report(String command, int value, int extra) {
        switch (command) {
            case "loc_scene":
                mode = value;
                break;
            case "cmdappstatus":
                foreground = value == 1;
                break;
            case "cmdnavi":
                naviEnabled = value == 1;
                break;
            case "cmdappiod":
                sceneId = value;
                sessionFlag = extra;
                break;
            case "cmdappexit":
                active = value != 1;
                break;
            default:
        }
    }

    /** Whether the current scene is one of the '#'-wrapped scenes in tag, for example "#5#6#". */
    public static boolean isAllowed(String tag) {
        return tag != null && tag.contains("#" + mode + "#");
    }
}
