// Stand-in for WorldEdit 7's HeightMap: per-column ground heights of a region, reshaped after filtering.
package com.sk89q.worldedit.math.convolution;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

/** Reads and writes through the edit session, so a draft's smoothing sees and keeps its own changes. */
public class HeightMap {

    private final EditSession session;
    private final BlockVector3 min;
    private final BlockVector3 max;
    private final int width;
    private final int length;
    private final int[] data;

    /** Ground is the highest block in the region's y range that the mask accepts (null: any non-air); none gives minY - 1. */
    public HeightMap(EditSession session, Region region, Mask mask) {
        this.session = session;
        this.min = region.getMinimumPoint();
        this.max = region.getMaximumPoint();
        width = max.x() - min.x() + 1;
        length = max.z() - min.z() + 1;
        data = new int[width * length];
        for (int z = 0; z < length; z++) {
            for (int x = 0; x < width; x++) {
                int y = max.y();
                while (y >= min.y() && !ground(BlockVector3.at(min.x() + x, y, min.z() + z), mask)) {
                    y--;
                }
                data[x + z * width] = y;
            }
        }
    }

    private boolean ground(BlockVector3 p, Mask mask) {
        return mask != null ? mask.test(p) : !session.getBlock(p).getBlockType().getMaterial().isAir();
    }

    /**
     * Lowering a column clears it down to the new height and moves its top block there; raising
     * fills with the block under the old top and puts the top block on. Columns without ground stay.
     */
    public int applyFilter(HeightMapFilter filter, int iterations) throws MaxChangedBlocksException {
        int[] heights = data;
        for (int i = 0; i < iterations; i++) {
            heights = filter.filter(heights, width, length);
        }
        BlockState air = BlockTypes.AIR.getDefaultState();
        int changed = 0;
        for (int z = 0; z < length; z++) {
            for (int x = 0; x < width; x++) {
                int h = data[x + z * width];
                int nh = Math.min(max.y(), Math.max(min.y(), heights[x + z * width]));
                if (h < min.y() || nh == h) {
                    continue;
                }
                BlockVector3 column = BlockVector3.at(min.x() + x, 0, min.z() + z);
                BlockState top = session.getBlock(column.add(0, h, 0));
                // Only the top block moves and the rest is filled or cleared; WorldEdit's height
                // map instead rescales the whole column.
                if (nh < h) {
                    for (int y = h; y > nh; y--) {
                        changed += session.setBlock(column.add(0, y, 0), air) ? 1 : 0;
                    }
                } else {
                    BlockState below = h > min.y() ? session.getBlock(column.add(0, h - 1, 0)) : top;
                    for (int y = h; y < nh; y++) {
                        changed += session.setBlock(column.add(0, y, 0), below) ? 1 : 0;
                    }
                }
                changed += session.setBlock(column.add(0, nh, 0), top) ? 1 : 0;
            }
        }
        return changed;
    }
}
