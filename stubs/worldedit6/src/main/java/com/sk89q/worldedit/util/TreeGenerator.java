// Stand-in for WorldEdit 6's TreeGenerator: simple trunk-and-canopy trees of the legacy log and leaf
// blocks, written through the edit session it is given.
package com.sk89q.worldedit.util;

import java.util.Locale;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.blocks.BaseBlock;

public class TreeGenerator {
    public enum TreeType {
        TREE("tree", 17, 0, 5, 2, false),
        BIG_TREE("bigtree", 17, 0, 9, 3, false),
        REDWOOD("redwood", 17, 1, 7, 2, true),
        TALL_REDWOOD("tallredwood", 17, 1, 11, 3, true),
        BIRCH("birch", 17, 2, 6, 2, false),
        TALL_BIRCH("tallbirch", 17, 2, 9, 2, false),
        PINE("pine", 17, 1, 9, 2, true),
        JUNGLE("jungle", 17, 3, 12, 3, false),
        SMALL_JUNGLE("smalljungle", 17, 3, 6, 2, false),
        ACACIA("acacia", 162, 0, 6, 3, false),
        DARK_OAK("darkoak", 162, 1, 7, 3, false),
        SWAMP("swamp", 17, 0, 5, 3, false);

        private final String name;
        private final BaseBlock log;
        private final BaseBlock leaves;
        private final int height, radius;
        private final boolean cone;

        TreeType(String name, int logId, int species, int height, int radius, boolean cone) {
            this.name = name;
            log = new BaseBlock(logId, species);
            // Leaves 18 go with logs 17 and leaves 161 with logs 162, sharing the species value.
            leaves = new BaseBlock(logId == 17 ? 18 : 161, species);
            this.height = height;
            this.radius = radius;
            this.cone = cone;
        }

        public static TreeType lookup(String name) {
            for (TreeType type : values()) {
                if (type.name.equals(name.toLowerCase(Locale.ROOT))) return type;
            }
            return null;
        }

        /** False, changing nothing, when the trunk's column is not clear or the crown would leave the world. */
        public boolean generate(EditSession session, Vector base) throws MaxChangedBlocksException {
            // This stub places the trunk and leaves itself through the session, while WorldEdit's
            // tree types hand the work to the world's own tree generation.
            if (base.getBlockY() < 1 || base.getBlockY() + height + 1 > session.getWorld().getMaxY()) return false;
            for (int y = 0; y < height; y++) {
                if (!session.getBlock(base.add(0, y, 0)).isAir()) return false;
            }
            // A cone starts low and narrows to the tip; a round crown hugs the top of the trunk.
            int bottom = cone ? 2 : height - 2;
            for (int y = bottom; y <= height; y++) {
                int r = cone ? Math.max(0, radius * (height - y) / (height - bottom))
                        : y >= height - 1 ? radius - 1 : radius;
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Round crowns leave their corners open.
                        if (!cone && r > 1 && Math.abs(dx) == r && Math.abs(dz) == r) continue;
                        Vector p = base.add(dx, y, dz);
                        if (session.getBlock(p).isAir()) session.setBlock(p, leaves);
                    }
                }
            }
            for (int y = 0; y < height; y++) session.setBlock(base.add(0, y, 0), log);
            return true;
        }
    }
}
