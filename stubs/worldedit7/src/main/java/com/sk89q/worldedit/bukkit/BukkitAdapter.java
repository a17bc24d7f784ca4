// Stand-in for WorldEdit 7's BukkitAdapter: Bukkit worlds, players and the console as WorldEdit objects.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.world.World;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class BukkitAdapter {

    /** The console's fixed session key. */
    private static final UUID CONSOLE = new UUID(0, 0);

    private record Sender(UUID id, String name) implements Actor {
        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private BukkitAdapter() {
    }

    public static World adapt(org.bukkit.World world) {
        return new BukkitWorld(world);
    }

    /**
     * Gives an actor with only an id and a name, whereas WorldEdit's own adapt(Player) returns a
     * full WorldEdit player wrapping the Bukkit one.
     */
    public static Actor adapt(Player player) {
        return new Sender(player.getUniqueId(), player.getName());
    }

    public static Actor adapt(CommandSender sender) {
        return sender instanceof Player p ? adapt(p) : new Sender(CONSOLE, sender.getName());
    }
}
