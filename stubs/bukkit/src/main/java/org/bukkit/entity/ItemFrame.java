// Stand-in for Bukkit's ItemFrame.
package org.bukkit.entity;

import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit's ItemFrame extends Hanging, not Entity directly.
 */
public interface ItemFrame extends Entity {
    BlockFace getFacing();

    boolean setFacingDirection(BlockFace face, boolean force);

    ItemStack getItem();

    void setItem(ItemStack item);
}
