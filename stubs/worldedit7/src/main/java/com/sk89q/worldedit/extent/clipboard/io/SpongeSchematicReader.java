// Stand-in for WorldEdit 7's Sponge schematic reader: versions 2 and 3 of the gzip NBT .schem format.
package com.sk89q.worldedit.extent.clipboard.io;

import com.flowpowered.nbt.CompoundMap;
import com.flowpowered.nbt.CompoundTag;
import com.flowpowered.nbt.Tag;
import com.flowpowered.nbt.stream.NBTInputStream;
import com.sk89q.worldedit.extension.factory.BlockFactory;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.world.block.BlockState;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/** Only blocks are read; block entities, entities and biomes are skipped. */
final class SpongeSchematicReader implements ClipboardReader {

    private final NBTInputStream in;

    SpongeSchematicReader(InputStream in) throws IOException {
        this.in = new NBTInputStream(in, true);
    }

    @Override
    public Clipboard read() throws IOException {
        CompoundMap root = ((CompoundTag) in.readTag()).getValue();
        // Version 3 wraps everything in a "Schematic" compound under an unnamed root; version 2's root is it.
        if (root.get("Schematic") instanceof CompoundTag inner) {
            root = inner.getValue();
        }
        int width = value(root, "Width", Short.class) & 0xFFFF;
        int height = value(root, "Height", Short.class) & 0xFFFF;
        int length = value(root, "Length", Short.class) & 0xFFFF;
        CompoundMap blocks = root.get("Blocks") instanceof CompoundTag b ? b.getValue() : root;
        CompoundMap palette = value(blocks, "Palette", CompoundMap.class);
        byte[] data = value(blocks, blocks == root ? "BlockData" : "Data", byte[].class);
        BlockState[] byId = new BlockState[palette.size()];
        for (Map.Entry<String, Tag<?>> e : palette.entrySet()) {
            if (!(e.getValue().getValue() instanceof Integer id) || id < 0 || id >= byId.length) {
                throw new IOException("bad palette id for " + e.getKey());
            }
            try {
                byId[id] = BlockFactory.parseState(e.getKey());
            } catch (InputParseException ex) {
                throw new IOException(ex.getMessage());
            }
        }
        BlockState[] cells = new BlockState[width * height * length];
        int pos = 0;
        for (int i = 0; i < cells.length; i++) {
            int v = 0;
            int shift = 0;
            byte b;
            do {
                if (pos >= data.length) {
                    throw new IOException("block data ends after " + i + " of " + cells.length + " blocks");
                }
                b = data[pos++];
                v |= (b & 0x7F) << shift;
                shift += 7;
            } while (b < 0);
            if (v >= byId.length || byId[v] == null) {
                throw new IOException("block data names palette id " + v + ", which the palette lacks");
            }
            cells[i] = byId[v];
        }
        // The file's offset and origin metadata are never read and the box is anchored at 0,0,0,
        // whereas WorldEdit's reader places the clipboard by the offset stored in the schematic.
        return new Clipboard(new CuboidRegion(null, BlockVector3.at(0, 0, 0),
                BlockVector3.at(width - 1, height - 1, length - 1)), cells);
    }

    private static <T> T value(CompoundMap map, String name, Class<T> type) throws IOException {
        Tag<?> tag = map.get(name);
        if (tag == null || !type.isInstance(tag.getValue())) {
            throw new IOException("not a Sponge schematic: no " + type.getSimpleName() + " " + name);
        }
        return type.cast(tag.getValue());
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
