// Stand-in for WorldEdit 7's Clipboard: a box of block states read from a schematic.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BlockState;

public final class Clipboard implements Extent {

    private final CuboidRegion region;
    private final int width;
    private final int length;
    private final BlockState[] blocks;

    /** {@code blocks} index x + z·width + y·width·length, relative to the region's minimum. */
    public Clipboard(CuboidRegion region, BlockState[] blocks) {
        this.region = region;
        this.width = region.getMaximumPoint().x() - region.getMinimumPoint().x() + 1;
        this.length = region.getMaximumPoint().z() - region.getMinimumPoint().z() + 1;
        this.blocks = blocks;
    }

    public Region getRegion() {
        return region;
    }

    @Override
    public BlockState getBlock(BlockVector3 p) {
        BlockVector3 min = region.getMinimumPoint();
        // A position outside the region throws or reads another cell here; WorldEdit's clipboard
        // gives air there.
        return blocks[(p.x() - min.x()) + (p.z() - min.z()) * width + (p.y() - min.y()) * width * length];
    }
}
