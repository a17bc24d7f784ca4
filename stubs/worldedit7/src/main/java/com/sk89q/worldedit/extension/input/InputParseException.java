// Stand-in for WorldEdit 7's InputParseException: a block, pattern or mask string that does not parse.
package com.sk89q.worldedit.extension.input;

import com.sk89q.worldedit.WorldEditException;

public class InputParseException extends WorldEditException {

    public InputParseException(String message) {
        super(message);
    }
}
