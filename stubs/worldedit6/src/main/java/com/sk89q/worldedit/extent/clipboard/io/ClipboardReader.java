// Stand-in for WorldEdit 6's MCEdit schematic reader: gzip NBT with Width/Height/Length, Blocks, Data and
// the optional AddBlocks high nibbles, placed at WEOrigin when the file carries it.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.flowpowered.nbt.CompoundTag;
import com.flowpowered.nbt.Tag;
import com.flowpowered.nbt.stream.NBTInputStream;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.world.registry.LegacyWorldData;

public class ClipboardReader {
    private final InputStream in;

    ClipboardReader(InputStream in) {
        this.in = in;
    }

    public Clipboard read(LegacyWorldData data) throws IOException {
        // Not closed: the stream belongs to the caller.
        Tag<?> root = new NBTInputStream(in).readTag();
        if (!(root instanceof CompoundTag compound) || !root.getName().equals("Schematic")) {
            throw new IOException("not an MCEdit schematic: the root tag is not 'Schematic'");
        }
        Map<String, Tag<?>> tags = compound.getValue();
        if (!"Alpha".equals(value(tags, "Materials", String.class))) {
            throw new IOException("only 'Alpha' (pre-1.13) schematics are supported");
        }
        int width = value(tags, "Width", Short.class);
        int height = value(tags, "Height", Short.class);
        int length = value(tags, "Length", Short.class);
        byte[] ids = value(tags, "Blocks", byte[].class);
        byte[] datas = value(tags, "Data", byte[].class);
        byte[] add = tags.containsKey("AddBlocks") ? value(tags, "AddBlocks", byte[].class) : null;
        if (ids.length != width * height * length || datas.length != ids.length) {
            throw new IOException("Blocks and Data do not match the schematic's size");
        }
        BaseBlock[] blocks = new BaseBlock[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // AddBlocks shorter than half the block count throws here, where WorldEdit's reader
            // takes each missing high nibble as 0.
            int high = add == null ? 0 : (add[i >> 1] >> ((i & 1) == 0 ? 0 : 4)) & 0xF;
            blocks[i] = new BaseBlock(high << 8 | ids[i] & 0xFF, datas[i] & 0xF);
        }
        // WEOffset is not read, and tile entities and entities are dropped; WorldEdit's reader
        // uses the offset to set the clipboard's origin and keeps both.
        Vector origin = new Vector(origin(tags, "WEOriginX"), origin(tags, "WEOriginY"), origin(tags, "WEOriginZ"));
        return new Clipboard(new CuboidRegion(null, origin, origin.add(width - 1, height - 1, length - 1)), blocks);
    }

    private static int origin(Map<String, Tag<?>> tags, String name) throws IOException {
        return tags.containsKey(name) ? value(tags, name, Integer.class) : 0;
    }

    private static <T> T value(Map<String, Tag<?>> tags, String name, Class<T> type) throws IOException {
        Tag<?> tag = tags.get(name);
        if (tag == null || !type.isInstance(tag.getValue())) throw new IOException("schematic lacks " + name);
        return type.cast(tag.getValue());
    }
}
