// Stand-in for WorldEdit 7's SessionManager: one LocalSession per actor id, kept for the server's life.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.extension.platform.Actor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

    private final Map<UUID, LocalSession> sessions = new ConcurrentHashMap<>();

    public LocalSession get(Actor actor) {
        return sessions.computeIfAbsent(actor.getUniqueId(), id -> new LocalSession());
    }
}
