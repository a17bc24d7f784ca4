// Stand-in for WorldEdit 6's LocalSession: one actor's selection and edit history.
package com.sk89q.worldedit;

import java.util.ArrayDeque;
import java.util.Deque;

import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.extent.inventory.BlockBag;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.regions.RegionSelector;
import com.sk89q.worldedit.world.World;

public class LocalSession {
    private final Deque<EditSession> history = new ArrayDeque<>();
    private RegionSelector selector;

    /** Null until a corner has been set. */
    public synchronized World getSelectionWorld() {
        return selector == null ? null : selector.getWorld();
    }

    public synchronized Region getSelection(World world) throws IncompleteRegionException {
        if (selector == null) throw new IncompleteRegionException();
        return selector.getRegion();
    }

    /** Selecting in another world starts a fresh selection there. */
    public synchronized RegionSelector getRegionSelector(World world) {
        if (selector == null || !selector.getWorld().equals(world)) selector = new RegionSelector(world);
        return selector;
    }

    public synchronized void remember(EditSession edit) {
        history.push(edit);
    }

    /** The session that put the newest remembered edit back, or null when there is none left. */
    public synchronized EditSession undo(BlockBag bag, Player player) {
        EditSession last = history.poll();
        if (last == null) return null;
        EditSession undo = new EditSession(last.getWorld(), -1);
        try {
            last.undo(undo);
        } catch (MaxChangedBlocksException e) {
            throw new IllegalStateException("an unlimited session hit a limit", e);
        }
        return undo;
    }
}
