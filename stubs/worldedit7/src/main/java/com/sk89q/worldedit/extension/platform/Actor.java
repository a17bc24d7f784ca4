// Stand-in for WorldEdit 7's Actor: whoever edits (a player or the console); sessions are keyed by its id.
package com.sk89q.worldedit.extension.platform;

import java.util.UUID;

public interface Actor {

    UUID getUniqueId();

    String getName();
}
