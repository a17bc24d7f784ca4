// Stand-in for WorldEdit 7's ParserContext: what a block, pattern or mask string is parsed for.
package com.sk89q.worldedit.extension.input;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.world.World;

/** The stand-in's parsers only read the extent (masks test through it); the rest is carried along. */
public class ParserContext {

    /**
     * Only the extent has a getter here; WorldEdit's context exposes all of these.
     */
    private Actor actor;
    private World world;
    private Extent extent;
    private LocalSession session;
    private boolean restricted = true;
    private boolean preferringWildcard;

    public void setActor(Actor actor) {
        this.actor = actor;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public void setExtent(Extent extent) {
        this.extent = extent;
    }

    public Extent getExtent() {
        return extent;
    }

    public void setSession(LocalSession session) {
        this.session = session;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public void setPreferringWildcard(boolean preferringWildcard) {
        this.preferringWildcard = preferringWildcard;
    }
}
