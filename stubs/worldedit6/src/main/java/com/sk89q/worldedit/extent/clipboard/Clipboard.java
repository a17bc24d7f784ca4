// Stand-in for WorldEdit 6's Clipboard: a box of blocks at absolute coordinates.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;

public class Clipboard {
    private final CuboidRegion region;
    /** Indexed (y * length + z) * width + x from the region's minimum corner. */
    private final BaseBlock[] blocks;

    public Clipboard(CuboidRegion region, BaseBlock[] blocks) {
        this.region = region;
        this.blocks = blocks;
    }

    public Region getRegion() {
        return region;
    }

    /**
     * Outside the region this throws or misreads; WorldEdit returns air.
     */
    public BaseBlock getBlock(Vector position) {
        Vector min = region.getMinimumPoint();
        Vector max = region.getMaximumPoint();
        int width = max.getBlockX() - min.getBlockX() + 1;
        int length = max.getBlockZ() - min.getBlockZ() + 1;
        return blocks[((position.getBlockY() - min.getBlockY()) * length + position.getBlockZ() - min.getBlockZ()) * width
                + position.getBlockX() - min.getBlockX()];
    }
}
