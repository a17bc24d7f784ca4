// Stand-in for WorldEdit 6's Player: an actor that is an online player.
package com.sk89q.worldedit.entity;

import com.sk89q.worldedit.extension.platform.Actor;

public interface Player extends Actor {
}
