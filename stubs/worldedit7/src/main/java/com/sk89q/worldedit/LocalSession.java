// Stand-in for WorldEdit 7's LocalSession: an actor's selection and undo history.
package com.sk89q.worldedit;

import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.extent.inventory.BlockBag;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.regions.RegionSelector;
import com.sk89q.worldedit.world.World;

import java.util.ArrayList;
import java.util.List;

public class LocalSession {

    private final List<EditSession> history = new ArrayList<>();
    private RegionSelector selector;

    /** The world of the current selection, or null before any corner was picked. */
    public synchronized World getSelectionWorld() {
        return selector == null ? null : selector.getWorld();
    }

    /** The selector for {@code world}; picking corners in another world starts a fresh one. */
    public synchronized RegionSelector getRegionSelector(World world) {
        if (selector == null || !selector.getWorld().equals(world)) {
            selector = new RegionSelector(world);
        }
        return selector;
    }

    public synchronized Region getSelection(World world) throws IncompleteRegionException {
        if (selector == null || !selector.getWorld().equals(world)) {
            throw new IncompleteRegionException();
        }
        return selector.getRegion();
    }

    public synchronized void remember(EditSession edit) {
        history.add(edit);
    }

    /**
     * Reverts the newest remembered edit through a new edit session on the same world and returns
     * that session (its change count is the number of blocks restored), or null when history is
     * empty.
     */
    public synchronized EditSession undo(BlockBag bag, Actor actor) {
        if (history.isEmpty()) {
            return null;
        }
        // The edit is dropped from history, so there is no redo. WorldEdit's session keeps undone
        // edits so they can be redone.
        EditSession done = history.remove(history.size() - 1);
        EditSession undo = WorldEdit.getInstance().newEditSessionBuilder()
                .world(done.getWorld()).actor(actor).maxBlocks(-1).build();
        done.undo(undo);
        undo.close();
        return undo;
    }
}
