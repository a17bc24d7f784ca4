// Stand-in for Bukkit's Player: an online player with a position, a view and an inbox.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    @Override
    String getName();

    World getWorld();

    Location getLocation();

    boolean teleport(Location to);

    /** First non-air block on the view ray (only air is see-through here), else the block at maxDistance. */
    Block getTargetBlock(Set<Material> transparent, int maxDistance);
}
