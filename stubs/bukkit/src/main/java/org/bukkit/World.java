// Stand-in for Bukkit's World: a named in-memory block store with entities.
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {
    String getName();

    /** Exclusive top. */
    int getMaxHeight();

    /** Kept on legacy versions too (0 there): callers look it up by reflection. */
    int getMinHeight();

    boolean isChunkLoaded(int chunkX, int chunkZ);

    Block getBlockAt(int x, int y, int z);

    List<Entity> getEntities();

    <T extends Entity> T spawn(Location at, Class<T> type);
}
