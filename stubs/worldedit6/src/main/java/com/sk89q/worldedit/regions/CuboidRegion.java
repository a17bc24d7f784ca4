// Stand-in for WorldEdit 6's CuboidRegion: the box between two corners.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.world.World;

public class CuboidRegion implements Region {
    private final Vector min, max;

    /**
     * The world is ignored, unlike WorldEdit's region, which keeps it and both given corners.
     */
    public CuboidRegion(World world, Vector a, Vector b) {
        min = new Vector(Math.min(a.getBlockX(), b.getBlockX()), Math.min(a.getBlockY(), b.getBlockY()),
                Math.min(a.getBlockZ(), b.getBlockZ()));
        max = new Vector(Math.max(a.getBlockX(), b.getBlockX()), Math.max(a.getBlockY(), b.getBlockY()),
                Math.max(a.getBlockZ(), b.getBlockZ()));
    }

    @Override
    public Vector getMinimumPoint() { return min; }

    @Override
    public Vector getMaximumPoint() { return max; }

    @Override
    public int getArea() {
        return (max.getBlockX() - min.getBlockX() + 1) * (max.getBlockY() - min.getBlockY() + 1)
                * (max.getBlockZ() - min.getBlockZ() + 1);
    }
}
