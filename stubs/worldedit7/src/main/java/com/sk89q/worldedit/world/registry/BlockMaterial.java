// Stand-in for WorldEdit 7's BlockMaterial: the one material trait callers ask about.
package com.sk89q.worldedit.world.registry;

public record BlockMaterial(boolean air) {

    public boolean isAir() {
        return air;
    }
}
