/*
 * Keeps two process-wide raw maps that are used only when BuildConfig.sdkVersion equals 8: one
 * counts calls per method id, the other can override the model file name. Both methods synchronize
 * on the class, so their reads and writes of the shared maps don't interleave.
 */
package app.executor;

import java.util.HashMap;

import app.config.BuildConfig;

public abstract class IodModelConfig {

    public static final HashMap callCounts = new HashMap();
    public static final HashMap modelNames = new HashMap();
    public static final int defaultValue = 1;

    public static synchronized void countCall(String methodId) {
        if(BuildConfig.sdkVersion == 8) {
            // The first call for an id stores 1, and each later call adds 1, so an id counted
            // three times maps to 3.
            if(callCounts.get(methodId) == null) {
                callCounts.put(methodId, Integer.valueOf(defaultValue));
            } else {
                callCounts.put(methodId, Integer.valueOf(((Integer)callCounts.get(methodId)).intValue() + defaultValue));
            }
        }

    }
    public static synchronized Object getIodModelName() {
        Object modelName = "iod_model.zip";
        if(BuildConfig.sdkVersion == 8) {
            // The default name stays in place when the build version differs or no
            // "iod_model_name" entry exists.
            Object configured = modelNames.get("iod_model_name");
            if(configured != null) {
                modelName = configured;
            }
        }
        return modelName;
    }
}
