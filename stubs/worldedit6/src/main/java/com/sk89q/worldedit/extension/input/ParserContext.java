// Stand-in for WorldEdit 6's ParserContext: what a parse may consult (masks read through the extent).
package com.sk89q.worldedit.extension.input;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.world.World;

public class ParserContext {
    /**
     * Unlike WorldEdit's context, this stub has no getters for actor, world, session or
     * restricted.
     */
    private Actor actor;
    private World world;
    private EditSession extent;
    private LocalSession session;
    private boolean restricted = true;
    private boolean preferringWildcard;

    public void setActor(Actor actor) { this.actor = actor; }

    public void setWorld(World world) { this.world = world; }

    public void setExtent(EditSession extent) { this.extent = extent; }

    public void setSession(LocalSession session) { this.session = session; }

    public void setRestricted(boolean restricted) { this.restricted = restricted; }

    public void setPreferringWildcard(boolean preferringWildcard) { this.preferringWildcard = preferringWildcard; }

    public EditSession getExtent() { return extent; }

    public boolean isPreferringWildcard() { return preferringWildcard; }
}
