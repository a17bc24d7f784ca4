// Stand-in for WorldEdit 7's WorldEditException: the checked root of its edit and parse errors.
package com.sk89q.worldedit;

public class WorldEditException extends Exception {

    public WorldEditException(String message) {
        super(message);
    }
}
