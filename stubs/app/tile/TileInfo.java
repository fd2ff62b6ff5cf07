// Stand-in for a piece of the closed AMap location SDK (its cached grid tile), which no registry here serves.
package app.tile;

/**
 * A 1000 by 1000 grid tile of one region: its key (a String), the size of a grid cell, its origin
 * on the grid, and the set of marked cell indexes (a HashSet of Integer, index px * 1000 + py).
 */
public class TileInfo {
    public Object key;
    public int gridSize;
    public int originX;
    public int originY;
    public Object cells;
}
