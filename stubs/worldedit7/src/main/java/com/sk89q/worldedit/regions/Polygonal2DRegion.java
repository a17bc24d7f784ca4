// Stand-in for WorldEdit 7's Polygonal2DRegion: a polygon footprint extruded between two heights.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

import java.util.List;

public class Polygonal2DRegion implements Region {

    private final List<BlockVector2> points;
    private final BlockVector3 min;
    private final BlockVector3 max;

    public Polygonal2DRegion(World world, List<BlockVector2> points, int minY, int maxY) {
        // The points are copied once and fixed, whereas WorldEdit's polygonal region lets points
        // be added after construction.
        this.points = List.copyOf(points);
        int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (BlockVector2 p : points) {
            x0 = Math.min(x0, p.x());
            z0 = Math.min(z0, p.z());
            x1 = Math.max(x1, p.x());
            z1 = Math.max(z1, p.z());
        }
        min = BlockVector3.at(x0, Math.min(minY, maxY), z0);
        max = BlockVector3.at(x1, Math.max(minY, maxY), z1);
    }

    public List<BlockVector2> getPoints() {
        return points;
    }

    @Override
    public BlockVector3 getMinimumPoint() {
        return min;
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        return max;
    }

    @Override
    public long getVolume() {
        long columns = 0;
        for (int x = min.x(); x <= max.x(); x++) {
            for (int z = min.z(); z <= max.z(); z++) {
                if (contains(BlockVector3.at(x, min.y(), z))) {
                    columns++;
                }
            }
        }
        return columns * (max.y() - min.y() + 1);
    }

    /** Cells on an edge count as inside; otherwise an even-odd ray test on the block centre. */
    @Override
    public boolean contains(BlockVector3 p) {
        if (p.y() < min.y() || p.y() > max.y()) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            BlockVector2 a = points.get(i);
            BlockVector2 b = points.get(j);
            long cross = (long) (b.x() - a.x()) * (p.z() - a.z()) - (long) (b.z() - a.z()) * (p.x() - a.x());
            if (cross == 0 && p.x() >= Math.min(a.x(), b.x()) && p.x() <= Math.max(a.x(), b.x())
                    && p.z() >= Math.min(a.z(), b.z()) && p.z() <= Math.max(a.z(), b.z())) {
                return true;
            }
            if ((a.z() > p.z()) != (b.z() > p.z())
                    && p.x() < (double) (b.x() - a.x()) * (p.z() - a.z()) / (b.z() - a.z()) + a.x()) {
                inside = !inside;
            }
        }
        return inside;
    }
}
