// Stand-in for the Flutter embedding's FlutterEngine: it holds the messenger that channels use.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterJNI flutterJNI = new FlutterJNI();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterJNI getFlutterJNI() {
        return flutterJNI;
    }
}
