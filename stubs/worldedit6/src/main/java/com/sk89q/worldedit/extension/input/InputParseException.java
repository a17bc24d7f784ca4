// Stand-in for WorldEdit 6's InputParseException: a pattern, mask or block the parsers cannot read.
package com.sk89q.worldedit.extension.input;

import com.sk89q.worldedit.WorldEditException;

public class InputParseException extends WorldEditException {
    public InputParseException(String message) {
        super(message);
    }
}
