// Stand-in for WorldEdit 6's legacy Pattern: what EditSession's shapes draw their blocks from.
package com.sk89q.worldedit.patterns;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.blocks.BaseBlock;

@FunctionalInterface
public interface Pattern {
    BaseBlock next(Vector position);
}
