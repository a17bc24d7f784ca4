// Stand-in for WorldEdit 6's BlockBag: the inventory edits could draw from; nothing here charges one.
package com.sk89q.worldedit.extent.inventory;

public abstract class BlockBag {
}
