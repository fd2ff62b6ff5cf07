// Stand-in for a library's scene binding (the view-holder link that DispatchTask kind 10 reads); no build of this project carries the library.
package app.scene;

/** Binds a scene entry to the node that shows it: [holder]'s target is the node. */
public final class SceneBinding {
    public final Holder holder;

    public SceneBinding(Object target) {
        this.holder = new Holder(target);
    }

    /** Holds the bound node. */
    public static final class Holder {
        public Object target;

        public Holder(Object target) {
            this.target = target;
        }
    }
}
