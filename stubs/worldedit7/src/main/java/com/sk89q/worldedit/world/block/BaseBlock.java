// Stand-in for WorldEdit 7's BaseBlock: a block state that could carry tile data (the stand-in keeps none).
package com.sk89q.worldedit.world.block;

public final class BaseBlock implements BlockStateHolder<BaseBlock> {

    private final BlockState state;

    BaseBlock(BlockState state) {
        this.state = state;
    }

    @Override
    public BlockType getBlockType() {
        return state.getBlockType();
    }

    @Override
    public BlockState toImmutableState() {
        return state;
    }

    @Override
    public BaseBlock toBaseBlock() {
        return this;
    }

    @Override
    public String getAsString() {
        return state.getAsString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseBlock b && b.state == state;
    }

    @Override
    public int hashCode() {
        return state.hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
