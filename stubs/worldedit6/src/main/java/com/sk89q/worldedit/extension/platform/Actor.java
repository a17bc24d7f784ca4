// Stand-in for WorldEdit 6's Actor: whoever an edit is made for (a player or the console).
package com.sk89q.worldedit.extension.platform;

import java.util.UUID;

public interface Actor {
    String getName();

    UUID getUniqueId();
}
