// Stand-in for WorldEdit 7's BlockVector2: an immutable x/z column position.
package com.sk89q.worldedit.math;

public record BlockVector2(int x, int z) {

    public static BlockVector2 at(int x, int z) {
        return new BlockVector2(x, z);
    }

    public int getBlockX() {
        return x;
    }

    public int getBlockZ() {
        return z;
    }
}
