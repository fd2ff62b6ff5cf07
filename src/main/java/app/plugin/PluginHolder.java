// Stand-in for a piece of the closed AMap location SDK (its holders: one class whose kind says
// what it holds), which no registry here serves. It lives beside the code because it names the
// app's own classes.
package app.plugin;

import android.content.SharedPreferences;

import app.json.merge.JumpAlert;
import app.runtime.FileExporter;
import com.google.crypto.tink.shaded.protobuf.r0_2;
import gateway.UploadGateway;

/**
 * Kind 28 is the upload gateway's holder (alert and gateway); the settings editor holds an editor
 * of the engine's stored settings in params; the app's share and export handlers read the file
 * exporter; the other kinds hold whatever their owner puts in slot, instance or params.
 */
public final class PluginHolder {
    public static final int GATEWAY = 28;
    public static final int SETTINGS = 26;
    public static final int EXPORTER = 30;

    public final int kind;
    public Object slot;
    public Object instance;
    public Object params;
    public Object alert;
    public Object gateway;
    public FileExporter exporter;

    public PluginHolder(int kind) {
        this.kind = kind;
        if (kind == GATEWAY) {
            alert = new JumpAlert();
            gateway = new UploadGateway();
        }
    }

    public PluginHolder(int kind, boolean unused) {
        this(kind);
    }

    public PluginHolder(Object slot, int kind) {
        this(kind);
        this.slot = slot;
    }

    /** The holder of the app's file exporter. */
    public PluginHolder(FileExporter exporter) {
        this(EXPORTER);
        this.exporter = exporter;
    }

    /** A new editor of the engine's stored settings. */
    public static PluginHolder getInstance() {
        PluginHolder holder = new PluginHolder(SETTINGS);
        holder.params = r0_2.settings().edit();
        return holder;
    }

    public void put(String key, String value) {
        ((SharedPreferences.Editor) params).putString(key, value);
    }

    public void apply() {
        ((SharedPreferences.Editor) params).apply();
    }

    /** One log line for an upload record: its code and size. */
    public static String describe(int code, byte[] payload) {
        return "code=" + code + " size=" + (payload == null ? 0 : payload.length);
    }
}
