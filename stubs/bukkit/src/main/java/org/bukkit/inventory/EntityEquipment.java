// Stand-in for Bukkit's EntityEquipment.
package org.bukkit.inventory;

/**
 * Lacks Bukkit's main-hand and off-hand accessors.
 */
public interface EntityEquipment {
    ItemStack getHelmet();

    void setHelmet(ItemStack item);

    ItemStack getChestplate();

    void setChestplate(ItemStack item);

    ItemStack getLeggings();

    void setLeggings(ItemStack item);

    ItemStack getBoots();

    void setBoots(ItemStack item);

    ItemStack getItemInHand();

    void setItemInHand(ItemStack item);
}
