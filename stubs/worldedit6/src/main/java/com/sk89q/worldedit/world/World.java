// Stand-in for WorldEdit 6's World: the only block store an edit session touches. An interface, so a
// caller may put a proxy in front of it; every write goes through setBlock, every read through getBlock.
package com.sk89q.worldedit.world;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.world.registry.LegacyWorldData;

public interface World {
    String getName();

    /** Air outside the world's height. */
    BaseBlock getBlock(Vector position);

    /** False when the position is outside the world's height. */
    boolean setBlock(Vector position, BaseBlock block);

    /** The highest buildable y. */
    int getMaxY();

    /**
     * Typed as LegacyWorldData here, while WorldEdit's World returns the WorldData interface.
     */
    LegacyWorldData getWorldData();
}
