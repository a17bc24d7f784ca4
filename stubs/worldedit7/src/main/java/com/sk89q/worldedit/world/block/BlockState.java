// Stand-in for WorldEdit 7's BlockState: one interned combination of a type's property values.
package com.sk89q.worldedit.world.block;

import com.sk89q.worldedit.registry.state.Property;

import java.util.Map;

public final class BlockState implements BlockStateHolder<BlockState> {

    private final BlockType type;
    private final int index;
    private final Map<Property<?>, Object> states;
    private final String asString;
    private final BaseBlock base = new BaseBlock(this);

    BlockState(BlockType type, int index, Map<Property<?>, Object> states, String asString) {
        this.type = type;
        this.index = index;
        this.states = states;
        this.asString = asString;
    }

    @Override
    public BlockType getBlockType() {
        return type;
    }

    /** Every property of the type with its value, alphabetical by property name. */
    public Map<Property<?>, Object> getStates() {
        return states;
    }

    public Object getState(Property<?> property) {
        return states.get(property);
    }

    /** The state of the same type with one property changed; {@code value} must be one of its values. */
    public BlockState with(Property<?> property, Object value) {
        return type.state(index, property, value);
    }

    int index() {
        return index;
    }

    @Override
    public BlockState toImmutableState() {
        return this;
    }

    @Override
    public BaseBlock toBaseBlock() {
        return base;
    }

    @Override
    public String getAsString() {
        return asString;
    }

    @Override
    public String toString() {
        return asString;
    }
}
