// Stand-in for WorldEdit 7's ClipboardFormat: a schematic file format that can open readers.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.IOException;
import java.io.InputStream;

public interface ClipboardFormat {

    ClipboardReader getReader(InputStream in) throws IOException;
}
