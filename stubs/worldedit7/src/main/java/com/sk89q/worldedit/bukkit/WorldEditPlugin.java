// Stand-in for WorldEdit 7's Bukkit plugin: //pos1 and //pos2 pick the corners of a player's cuboid selection.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.RegionSelector;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldEditPlugin extends JavaPlugin {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only a player has a position to select.");
            return true;
        }
        Location at = player.getLocation();
        BlockVector3 pos = BlockVector3.at(at.getBlockX(), at.getBlockY(), at.getBlockZ());
        RegionSelector selector = WorldEdit.getInstance().getSessionManager().get(BukkitAdapter.adapt(player))
                .getRegionSelector(BukkitAdapter.adapt(player.getWorld()));
        // Every command other than /pos1, whatever its name, sets the second corner in this stub,
        // whereas WorldEdit's own plugin hands each command to its matching handler.
        boolean first = command.getName().equals("/pos1");
        if (first) {
            selector.selectPrimary(pos);
        } else {
            selector.selectSecondary(pos);
        }
        sender.sendMessage((first ? "First" : "Second") + " position set to (" + pos.x() + ", " + pos.y() + ", "
                + pos.z() + ").");
        return true;
    }
}
