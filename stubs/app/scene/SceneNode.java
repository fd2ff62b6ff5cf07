// Stand-in for a library's scene node and view (what DispatchTask kind 10 updates); no build of this project carries the library.
package app.scene;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A titled node shown by its [view]. */
public final class SceneNode {
    public final View view;
    public String title;

    public SceneNode(View view) {
        this.view = view;
    }

    /** Shows a scene: an update after an invalidation takes the scene's registered contents. */
    public static final class View {
        public final Scene scene;
        public boolean invalidated;
        private Map<Object, Object> shown = Collections.emptyMap();

        public View(Scene scene) {
            this.scene = scene;
        }

        public void update() {
            if (invalidated) {
                shown = Collections.unmodifiableMap(new LinkedHashMap<>(scene.registry.contents));
                invalidated = false;
            }
        }
    }

    /** The contents registered for a scene, by key. */
    public static final class Scene {
        public final Registry registry = new Registry();
    }

    public static final class Registry {
        public final Map<Object, Object> contents = new LinkedHashMap<>();
    }
}
