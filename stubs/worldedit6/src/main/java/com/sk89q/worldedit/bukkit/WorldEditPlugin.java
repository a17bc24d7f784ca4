// Stand-in for WorldEdit 6's Bukkit plugin: wraps players and the console into actors with sessions,
// and answers //pos1 and //pos2 by setting a selection corner to the player's block position.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.regions.RegionSelector;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldEditPlugin extends JavaPlugin {

    public com.sk89q.worldedit.entity.Player wrapPlayer(Player player) {
        return new BukkitPlayer(player);
    }

    public Actor wrapCommandSender(CommandSender sender) {
        return new BukkitCommandSender(sender);
    }

    public LocalSession getSession(Player player) {
        return WorldEdit.getInstance().getSessionManager().get(wrapPlayer(player));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only a player has a position to select.");
            return true;
        }
        Location at = player.getLocation();
        Vector pos = new Vector(at.getBlockX(), at.getBlockY(), at.getBlockZ());
        RegionSelector selector = getSession(player).getRegionSelector(BukkitUtil.getLocalWorld(player.getWorld()));
        // Any command other than //pos1, whatever its name, sets the second corner here; WorldEdit
        // instead routes each command to its own handler, with //pos1 and //pos2 among many.
        boolean first = command.getName().equalsIgnoreCase("/pos1");
        if (first) selector.selectPrimary(pos);
        else selector.selectSecondary(pos);
        player.sendMessage((first ? "First" : "Second") + " position set to (" + pos.getBlockX() + ", "
                + pos.getBlockY() + ", " + pos.getBlockZ() + ").");
        return true;
    }
}
