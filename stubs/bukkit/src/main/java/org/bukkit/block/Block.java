// Stand-in for Bukkit's Block: a handle on one position of a world's block store.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    boolean isEmpty();

    boolean isLiquid();

    Block getRelative(BlockFace face);

    /** A Sign, a container (also an InventoryHolder) or a plain state. */
    BlockState getState();

    BlockData getBlockData();

    /** Clears the position's tile data (sign lines, inventory). */
    void setBlockData(BlockData data);

    /** Legacy (before 1.13) numeric id. */
    int getTypeId();

    /** Legacy data value. */
    byte getData();

    /** Legacy write; clears the position's tile data. */
    boolean setTypeIdAndData(int id, byte data, boolean applyPhysics);
}
