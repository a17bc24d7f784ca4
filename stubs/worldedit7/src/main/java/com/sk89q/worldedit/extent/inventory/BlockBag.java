// Stand-in for WorldEdit 7's BlockBag: an inventory undo could draw blocks from; the stand-in never uses one.
package com.sk89q.worldedit.extent.inventory;

public interface BlockBag {
}
