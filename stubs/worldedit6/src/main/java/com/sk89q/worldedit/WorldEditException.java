// Stand-in for WorldEdit 6's WorldEditException: checked, so callers must handle each kind they can meet.
package com.sk89q.worldedit;

public abstract class WorldEditException extends Exception {
    protected WorldEditException(String message) {
        super(message);
    }
}
