// Stand-in for WorldEdit 6's LegacyWorldData: the pre-1.13 block facts (here only how data values turn).
package com.sk89q.worldedit.world.registry;

/**
 * Serves only the block registry here. WorldEdit's also serves entity and biome registries.
 */
public final class LegacyWorldData {
    private static final LegacyWorldData INSTANCE = new LegacyWorldData();
    private final BlockRegistry blocks = new BlockRegistry();

    private LegacyWorldData() {}

    public static LegacyWorldData getInstance() {
        return INSTANCE;
    }

    public BlockRegistry getBlockRegistry() {
        return blocks;
    }
}
