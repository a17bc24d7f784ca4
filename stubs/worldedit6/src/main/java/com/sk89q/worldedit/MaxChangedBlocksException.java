// Stand-in for WorldEdit 6's MaxChangedBlocksException: an edit session went past its block limit.
package com.sk89q.worldedit;

public class MaxChangedBlocksException extends WorldEditException {
    public MaxChangedBlocksException(int max) {
        super("more than " + max + " blocks changed");
    }
}
