// Stand-in for WorldEdit 6's adapter of a non-player command sender (the console).
package com.sk89q.worldedit.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.sk89q.worldedit.extension.platform.Actor;

import org.bukkit.command.CommandSender;

record BukkitCommandSender(CommandSender sender) implements Actor {
    /** One id for every sender of a name, so the console keeps one session. */
    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("sender:" + sender.getName()).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return sender.getName();
    }
}
