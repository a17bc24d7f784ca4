// Stand-in for WorldEdit 7's MaxChangedBlocksException: an edit session hit its block limit.
package com.sk89q.worldedit;

public class MaxChangedBlocksException extends WorldEditException {

    public MaxChangedBlocksException(int max) {
        super("Max blocks changed in an operation reached (" + max + ").");
    }
}
