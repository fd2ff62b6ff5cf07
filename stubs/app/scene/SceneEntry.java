// Stand-in for a library's scene entry (the item DispatchTask kind 10 registers); no build of this project carries the library.
package app.scene;

/** One entry of a scene: the key it is registered under and its content, null when it has none. */
public interface SceneEntry {
    Object key();

    Object content();
}
