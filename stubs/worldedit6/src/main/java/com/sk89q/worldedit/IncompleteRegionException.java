// Stand-in for WorldEdit 6's IncompleteRegionException: a selection lacks a corner.
package com.sk89q.worldedit;

public class IncompleteRegionException extends WorldEditException {
    public IncompleteRegionException() {
        super("make a region selection first");
    }
}
