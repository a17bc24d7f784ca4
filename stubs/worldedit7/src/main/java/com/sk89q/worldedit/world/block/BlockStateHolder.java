// Stand-in for WorldEdit 7's BlockStateHolder: what a block write accepts (a BlockState or a BaseBlock).
package com.sk89q.worldedit.world.block;

public interface BlockStateHolder<B extends BlockStateHolder<B>> {

    BlockType getBlockType();

    BlockState toImmutableState();

    BaseBlock toBaseBlock();

    /** {@code minecraft:type[k=v,...]} with every property, alphabetical. */
    String getAsString();
}
