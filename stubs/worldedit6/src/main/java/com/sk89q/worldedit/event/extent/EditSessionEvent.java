// Stand-in for WorldEdit 6's EditSessionEvent: announces a new edit session; nothing listens here.
package com.sk89q.worldedit.event.extent;

import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.world.World;

public class EditSessionEvent {
    public enum Stage { BEFORE_CHANGE }

    /**
     * Arguments are dropped; WorldEdit's event keeps them for listeners.
     */
    public EditSessionEvent(World world, Actor actor, int maxBlocks, Stage stage) {
    }
}
