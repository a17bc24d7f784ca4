// Stand-in for WorldEdit 6's Bukkit player adapter.
package com.sk89q.worldedit.bukkit;

import java.util.UUID;

import com.sk89q.worldedit.entity.Player;

/**
 * Only name and id, unlike WorldEdit's player.
 */
record BukkitPlayer(org.bukkit.entity.Player player) implements Player {
    @Override
    public String getName() {
        return player.getName();
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }
}
