// Stand-in for WorldEdit 6's Pattern: the block to place at a position.
package com.sk89q.worldedit.function.pattern;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.blocks.BaseBlock;

@FunctionalInterface
public interface Pattern {
    BaseBlock apply(Vector position);
}
