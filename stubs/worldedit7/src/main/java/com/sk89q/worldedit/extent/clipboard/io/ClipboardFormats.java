// Stand-in for WorldEdit 7's ClipboardFormats: picks a format for a file; the stand-in knows Sponge .schem only.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.File;
import java.util.Locale;

public final class ClipboardFormats {

    private static final ClipboardFormat SPONGE = SpongeSchematicReader::new;

    private ClipboardFormats() {
    }

    /** Null for anything but {@code .schem}: legacy MCEdit files would need the old numeric id table. */
    public static ClipboardFormat findByFile(File file) {
        return file.getName().toLowerCase(Locale.ROOT).endsWith(".schem") ? SPONGE : null;
    }
}
