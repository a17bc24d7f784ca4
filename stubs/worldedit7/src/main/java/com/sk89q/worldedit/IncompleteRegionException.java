// Stand-in for WorldEdit 7's IncompleteRegionException: a selection is missing a corner.
package com.sk89q.worldedit;

public class IncompleteRegionException extends WorldEditException {

    public IncompleteRegionException() {
        super("Make a region selection first.");
    }
}
