// Stand-in for WorldEdit 6's Region: a set of positions with its bounding box.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.Vector;

public interface Region {
    Vector getMinimumPoint();

    Vector getMaximumPoint();

    /** The number of positions. */
    int getArea();
}
