// Stand-in for WorldEdit 7's TreeGenerator: simple trunk-and-canopy trees grown through an edit session.
package com.sk89q.worldedit.util;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class TreeGenerator {

    private TreeGenerator() {
    }

    public enum TreeType {
        OAK("oak", 4, 2), BIRCH("birch", 5, 2), SPRUCE("spruce", 6, 2), JUNGLE("jungle", 6, 2),
        ACACIA("acacia", 5, 2), DARK_OAK("dark_oak", 5, 3), CHERRY("cherry", 5, 3), LARGE_OAK("oak", 7, 3);

        private static final Set<String> SOIL = Set.of("minecraft:grass_block", "minecraft:dirt",
                "minecraft:coarse_dirt", "minecraft:moss_block");

        private final String wood;
        private final int trunk;
        private final int canopy;

        TreeType(String wood, int trunk, int canopy) {
            this.wood = wood;
            this.trunk = trunk;
            this.canopy = canopy;
        }

        private String alias() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** By primary alias, with or without its underscore (dark_oak, darkoak); null when unknown. */
        public static TreeType lookup(String name) {
            // Matching here is case-sensitive. WorldEdit's lookup lowercases the name first, so
            // there a capitalised alias such as "Birch" still finds a type.
            for (TreeType t : values()) {
                if (t.alias().equals(name) || t.alias().replace("_", "").equals(name)) {
                    return t;
                }
            }
            return null;
        }

        public static Set<String> getPrimaryAliases() {
            Set<String> out = new LinkedHashSet<>();
            Arrays.stream(values()).forEach(t -> out.add(t.alias()));
            return out;
        }

        /**
         * Grows on soil only, and only where the whole trunk has air; leaves fill air around the
         * top of the trunk and never replace blocks.
         */
        public boolean generate(EditSession session, BlockVector3 pos) throws MaxChangedBlocksException {
            // Unlike WorldEdit, which has the platform world grow the tree, this stub builds its
            // own tree. It places a plain column of logs and a few leaf layers through the
            // session.
            if (!SOIL.contains(session.getBlock(pos.add(0, -1, 0)).getBlockType().getId())) {
                return false;
            }
            int height = trunk + Math.floorMod(pos.hashCode(), 3);
            for (int y = 0; y < height; y++) {
                if (!session.getBlock(pos.add(0, y, 0)).getBlockType().getMaterial().isAir()) {
                    return false;
                }
            }
            BlockState log = BlockTypes.get("minecraft:" + wood + "_log").getDefaultState();
            BlockState leaves = BlockTypes.get("minecraft:" + wood + "_leaves").getDefaultState();
            Property<?> distance = leaves.getBlockType().getProperty("distance");
            for (int y = 0; y < height; y++) {
                session.setBlock(pos.add(0, y, 0), log);
            }
            for (int y = height - 2; y <= height; y++) {
                int r = y < height - 1 ? canopy : canopy - 1;
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        BlockVector3 p = pos.add(dx, y, dz);
                        boolean corner = Math.abs(dx) == r && Math.abs(dz) == r && r > 1;
                        if (corner || !session.getBlock(p).getBlockType().getMaterial().isAir()) {
                            continue;
                        }
                        int steps = Math.abs(dx) + Math.abs(dz) + Math.max(0, y - (height - 1));
                        session.setBlock(p, leaves.with(distance, Math.min(7, Math.max(1, steps))));
                    }
                }
            }
            return true;
        }
    }
}
