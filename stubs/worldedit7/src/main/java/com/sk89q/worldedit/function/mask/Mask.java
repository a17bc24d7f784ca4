// Stand-in for WorldEdit 7's Mask: a test on a position, evaluated against the edit session it was parsed for.
package com.sk89q.worldedit.function.mask;

import com.sk89q.worldedit.math.BlockVector3;

public interface Mask {

    boolean test(BlockVector3 position);
}
