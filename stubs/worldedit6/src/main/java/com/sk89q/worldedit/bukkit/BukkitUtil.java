// Stand-in for WorldEdit 6's BukkitUtil: turns a Bukkit world into the WorldEdit world over the same blocks.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

public final class BukkitUtil {
    private BukkitUtil() {}

    public static World getLocalWorld(org.bukkit.World world) {
        return new BukkitWorld(world);
    }
}
