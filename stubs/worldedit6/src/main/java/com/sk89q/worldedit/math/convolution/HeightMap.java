// Stand-in for WorldEdit 6's HeightMap: the top solid block of each column of a region, smoothed by
// moving each column's top block up or down.
package com.sk89q.worldedit.math.convolution;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.regions.Region;

public class HeightMap {
    private final EditSession session;
    private final Vector min, max;
    private final int width, length;
    /** Per column, the highest non-air y in the region, or minY - 1 for an empty column. */
    private final int[] heights;

    public HeightMap(EditSession session, Region region) {
        this.session = session;
        min = region.getMinimumPoint();
        max = region.getMaximumPoint();
        width = max.getBlockX() - min.getBlockX() + 1;
        length = max.getBlockZ() - min.getBlockZ() + 1;
        heights = new int[width * length];
        for (int z = 0; z < length; z++) {
            for (int x = 0; x < width; x++) {
                int y = max.getBlockY();
                while (y >= min.getBlockY() && session.getBlock(at(x, y, z)).isAir()) y--;
                heights[z * width + x] = y;
            }
        }
    }

    private Vector at(int x, int y, int z) {
        return new Vector(min.getBlockX() + x, y, min.getBlockZ() + z);
    }

    /** The number of blocks changed. */
    public int applyFilter(HeightMapFilter filter, int iterations) throws MaxChangedBlocksException {
        double[] smooth = new double[heights.length];
        for (int i = 0; i < heights.length; i++) smooth[i] = heights[i];
        for (int i = 0; i < iterations; i++) smooth = filter.filter(smooth, width, length);
        BaseBlock air = new BaseBlock(0, 0);
        int changed = 0;
        for (int z = 0; z < length; z++) {
            for (int x = 0; x < width; x++) {
                int old = heights[z * width + x];
                int now = Math.max(min.getBlockY(), Math.min(max.getBlockY(), (int) Math.round(smooth[z * width + x])));
                // An empty column has no top block to move.
                if (old < min.getBlockY() || now == old) continue;
                // Only the top block moves and one block fills the gap; WorldEdit's smoothing
                // shifts the whole column's layers.
                BaseBlock top = session.getBlock(at(x, old, z));
                if (now < old) {
                    for (int y = old; y > now; y--) changed += session.setBlock(at(x, y, z), air) ? 1 : 0;
                } else {
                    // Raised ground is what lay under the top block, so grass stays a skin over dirt.
                    BaseBlock under = old > min.getBlockY() ? session.getBlock(at(x, old - 1, z)) : top;
                    for (int y = old; y < now; y++) changed += session.setBlock(at(x, y, z), under) ? 1 : 0;
                }
                changed += session.setBlock(at(x, now, z), top) ? 1 : 0;
            }
        }
        return changed;
    }
}
