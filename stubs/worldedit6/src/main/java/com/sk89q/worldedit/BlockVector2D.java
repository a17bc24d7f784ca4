// Stand-in for WorldEdit 6's BlockVector2D: one column (x, z) of a polygonal selection.
package com.sk89q.worldedit;

public class BlockVector2D {
    private final int x, z;

    public BlockVector2D(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getBlockX() { return x; }

    public int getBlockZ() { return z; }
}
