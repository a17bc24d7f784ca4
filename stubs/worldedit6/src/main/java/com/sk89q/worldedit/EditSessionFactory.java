// Stand-in for WorldEdit 6's EditSessionFactory: plain edit sessions straight on the given world.
package com.sk89q.worldedit;

import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.world.World;

public class EditSessionFactory {
    /** A negative maxBlocks means no limit. */
    public EditSession getEditSession(World world, int maxBlocks) {
        return new EditSession(world, maxBlocks);
    }

    public EditSession getEditSession(World world, int maxBlocks, Player player) {
        return new EditSession(world, maxBlocks);
    }
}
