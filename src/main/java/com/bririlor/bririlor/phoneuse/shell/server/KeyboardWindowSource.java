package com.bririlor.bririlor.phoneuse.shell.server;

import java.util.List;

public interface KeyboardWindowSource {
    java.util.List<Window> windows();
    boolean prepared();

    final class Window {
        private final int type;
        private final int[] bounds;
        /**
         * The bounds array is stored without copying, so getBounds() returns the caller's own
         * array.
         */
        public Window(int type, int[] bounds) { this.type = type; this.bounds = bounds; }
        public int getType() { return type; }
        public int[] getBounds() { return bounds; }
    }
}
