// Stand-in for WorldEdit 6's SessionManager: one LocalSession per actor, kept for the server's life.
package com.sk89q.worldedit.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.extension.platform.Actor;

public class SessionManager {
    private final Map<UUID, LocalSession> sessions = new ConcurrentHashMap<>();

    // Keyed by id, since callers wrap the same player or console afresh for every call.
    public LocalSession get(Actor actor) {
        // Sessions never expire here, unlike WorldEdit's.
        return sessions.computeIfAbsent(actor.getUniqueId(), id -> new LocalSession());
    }
}
