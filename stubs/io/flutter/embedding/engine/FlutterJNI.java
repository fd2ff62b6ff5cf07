// Stand-in for the Flutter embedding's FlutterJNI, the engine's native interface: with no engine to
// tell, it keeps the last display metrics that it was given.
package io.flutter.embedding.engine;

public class FlutterJNI {
    private float[] displayMetrics;

    public void updateDisplayMetrics(int displayId, float width, float height, float density) {
        displayMetrics = new float[] {displayId, width, height, density};
    }
}
