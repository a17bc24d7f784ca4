// Stand-in for Bukkit's ArmorStand.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

/**
 * Bukkit's ArmorStand extends LivingEntity, not Entity.
 */
public interface ArmorStand extends Entity {
    EntityEquipment getEquipment();

    boolean hasArms();

    void setArms(boolean arms);

    boolean isSmall();

    void setSmall(boolean small);

    boolean hasBasePlate();

    void setBasePlate(boolean basePlate);
}
