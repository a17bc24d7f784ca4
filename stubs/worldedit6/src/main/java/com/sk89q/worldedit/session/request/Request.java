// Stand-in for WorldEdit 6's Request: what the current thread is editing, for code that cannot be passed it.
package com.sk89q.worldedit.session.request;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.world.World;

public final class Request {
    private static final ThreadLocal<Request> CURRENT = ThreadLocal.withInitial(Request::new);

    private World world;
    private LocalSession session;
    private EditSession editSession;

    private Request() {}

    public static Request request() {
        return CURRENT.get();
    }

    public static void reset() {
        CURRENT.remove();
    }

    public void setWorld(World world) { this.world = world; }

    public void setSession(LocalSession session) { this.session = session; }

    public void setEditSession(EditSession editSession) { this.editSession = editSession; }
}
