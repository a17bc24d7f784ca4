// Stand-in for WorldEdit 6's Mask: whether a position qualifies, read through the edit session it was made for.
package com.sk89q.worldedit.function.mask;

import com.sk89q.worldedit.Vector;

@FunctionalInterface
public interface Mask {
    boolean test(Vector position);
}
