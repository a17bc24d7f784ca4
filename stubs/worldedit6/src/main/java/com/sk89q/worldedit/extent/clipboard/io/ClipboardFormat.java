// Stand-in for WorldEdit 6's ClipboardFormat: only MCEdit's .schematic, the one format of its time.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.File;
import java.io.InputStream;

public enum ClipboardFormat {
    SCHEMATIC;

    /** Null for a file of any other kind (a Sponge .schem among them). */
    public static ClipboardFormat findByFile(File file) {
        // WorldEdit checks file contents instead.
        return file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".schematic") ? SCHEMATIC : null;
    }

    public ClipboardReader getReader(InputStream in) {
        return new ClipboardReader(in);
    }
}
