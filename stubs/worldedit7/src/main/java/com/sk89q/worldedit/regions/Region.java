// Stand-in for WorldEdit 7's Region: a set of positions inside an inclusive bounding box.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;

public interface Region {

    BlockVector3 getMinimumPoint();

    BlockVector3 getMaximumPoint();

    long getVolume();

    boolean contains(BlockVector3 position);
}
