// Stand-in for WorldEdit 6's Bukkit world adapter: reads and writes the Bukkit world's legacy id:data store.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.registry.LegacyWorldData;

import org.bukkit.block.Block;

final class BukkitWorld implements World {
    private final org.bukkit.World world;

    BukkitWorld(org.bukkit.World world) {
        this.world = world;
    }

    @Override
    public String getName() {
        return world.getName();
    }

    @Override
    public BaseBlock getBlock(Vector p) {
        if (p.getBlockY() < 0 || p.getBlockY() > getMaxY()) return new BaseBlock(0, 0);
        Block block = world.getBlockAt(p.getBlockX(), p.getBlockY(), p.getBlockZ());
        // Only id and data are read; WorldEdit's adapter also returns tile entity contents, such
        // as sign text.
        return new BaseBlock(block.getTypeId(), block.getData() & 0xF);
    }

    @Override
    public boolean setBlock(Vector p, BaseBlock block) {
        if (p.getBlockY() < 0 || p.getBlockY() > getMaxY()) return false;
        // No physics: WorldEdit places blocks as given, so doors and plants do not pop off mid-edit.
        return world.getBlockAt(p.getBlockX(), p.getBlockY(), p.getBlockZ())
                .setTypeIdAndData(block.getId(), (byte) block.getData(), false);
    }

    @Override
    public int getMaxY() {
        return world.getMaxHeight() - 1;
    }

    @Override
    public LegacyWorldData getWorldData() {
        return LegacyWorldData.getInstance();
    }

    // A fresh adapter is made per lookup, so two adapters of one Bukkit world must be equal.
    @Override
    public boolean equals(Object o) {
        return o instanceof BukkitWorld w && w.world.getName().equals(world.getName());
    }

    @Override
    public int hashCode() {
        return world.getName().hashCode();
    }

    @Override
    public String toString() {
        return "world " + world.getName();
    }
}
