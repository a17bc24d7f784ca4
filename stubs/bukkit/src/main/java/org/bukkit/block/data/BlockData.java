// Stand-in for Bukkit's BlockData: a namespaced block state string, the form the world store keeps.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    /** E.g. {@code minecraft:oak_stairs[facing=east,half=bottom]}. */
    String getAsString();

    Material getMaterial();
}
