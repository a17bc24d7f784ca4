// Stand-in for WorldEdit 7's World: block reads and writes of one world; an interface, since drafts proxy it.
package com.sk89q.worldedit.world;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockStateHolder;

public interface World {

    String getName();

    /** Air where nothing was set. */
    BlockState getBlock(BlockVector3 position);

    /** The only write path edit sessions use; false when the position is outside the height range. */
    boolean setBlock(BlockVector3 position, BlockStateHolder<?> block);

    int getMinY();

    /** Inclusive. */
    int getMaxY();
}
