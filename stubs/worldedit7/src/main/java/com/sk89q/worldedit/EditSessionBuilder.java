// Stand-in for WorldEdit 7's EditSessionBuilder: world, actor and block limit for a new EditSession.
package com.sk89q.worldedit;

import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.util.eventbus.EventBus;
import com.sk89q.worldedit.world.World;

public final class EditSessionBuilder {

    private World world;
    private int maxBlocks = -1;

    /** The bus would carry the edit-session event; the stand-in raises none, so any bus builds the same session. */
    EditSessionBuilder(EventBus bus) {
    }

    public EditSessionBuilder world(World world) {
        this.world = world;
        return this;
    }

    /** History belongs to the LocalSession that remembers the edit, so the session keeps no actor. */
    public EditSessionBuilder actor(Actor actor) {
        return this;
    }

    /** A negative limit means none. */
    public EditSessionBuilder maxBlocks(int maxBlocks) {
        this.maxBlocks = maxBlocks;
        return this;
    }

    public EditSession build() {
        return new EditSession(world, maxBlocks);
    }
}
