// Stand-in for WorldEdit 7's BukkitWorld: a World over the Bukkit server's block store.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.extension.factory.BlockFactory;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

/** Blocks travel as namespaced state strings: Bukkit's BlockData.getAsString one way, createBlockData the other. */
final class BukkitWorld implements World {

    private static final Map<String, BlockState> PARSED = new ConcurrentHashMap<>();

    private final org.bukkit.World world;

    BukkitWorld(org.bukkit.World world) {
        this.world = world;
    }

    @Override
    public String getName() {
        return world.getName();
    }

    @Override
    public BlockState getBlock(BlockVector3 p) {
        if (p.y() < getMinY() || p.y() > getMaxY()) {
            return BlockTypes.AIR.getDefaultState();
        }
        return PARSED.computeIfAbsent(world.getBlockAt(p.x(), p.y(), p.z()).getBlockData().getAsString(), s -> {
            try {
                return BlockFactory.parseState(s);
            } catch (InputParseException e) {
                // Any block state that BlockFactory cannot parse fails here with
                // IllegalStateException, whereas WorldEdit's own BukkitWorld reads every block the
                // server holds.
                throw new IllegalStateException("world " + getName() + " holds a block the stand-in does not know: " + s);
            }
        });
    }

    @Override
    public boolean setBlock(BlockVector3 p, BlockStateHolder<?> block) {
        if (p.y() < getMinY() || p.y() > getMaxY()) {
            return false;
        }
        // Bukkit's one-argument setBlockData applies physics, and no side-effect choice is
        // offered, unlike WorldEdit's own setBlock, which takes a set of side effects.
        world.getBlockAt(p.x(), p.y(), p.z()).setBlockData(Bukkit.createBlockData(block.getAsString()));
        return true;
    }

    @Override
    public int getMinY() {
        return world.getMinHeight();
    }

    @Override
    public int getMaxY() {
        return world.getMaxHeight() - 1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BukkitWorld w && w.world.equals(world);
    }

    @Override
    public int hashCode() {
        return world.hashCode();
    }

    @Override
    public String toString() {
        return "BukkitWorld{" + getName() + "}";
    }
}
