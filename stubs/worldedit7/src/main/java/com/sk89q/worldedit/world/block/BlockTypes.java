// Stand-in for WorldEdit 7's BlockTypes: lookup of the registered block types by id.
package com.sk89q.worldedit.world.block;

public final class BlockTypes {

    /**
     * AIR is the only constant here; WorldEdit declares one per block.
     */
    public static final BlockType AIR = get("minecraft:air");

    private BlockTypes() {
    }

    /** The type with that namespaced id, or null. */
    public static BlockType get(String id) {
        return BlockType.REGISTRY.get(id);
    }
}
