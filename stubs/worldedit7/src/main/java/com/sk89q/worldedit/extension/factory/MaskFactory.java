// Stand-in for WorldEdit 7's MaskFactory: block masks (stone,dirt / oak_stairs[half=top] / !air / #existing, space = and).
package com.sk89q.worldedit.extension.factory;

import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.ArrayList;
import java.util.List;

public class MaskFactory {

    /**
     * Masks read the context's extent (the edit session), never its world, so a draft's replace
     * sees the draft's own writes. A bare type matches every state of it.
     */
    public Mask parseFromInput(String input, ParserContext context) throws InputParseException {
        Extent extent = context.getExtent();
        if (extent == null) {
            throw new InputParseException("a mask needs an edit session to test against");
        }
        List<Mask> all = new ArrayList<>();
        for (String component : BlockFactory.split(input.trim(), ' ')) {
            if (component.isBlank()) {
                continue;
            }
            List<Mask> any = new ArrayList<>();
            for (String raw : BlockFactory.split(component, ',')) {
                String token = raw.trim();
                boolean negate = token.startsWith("!");
                if (negate) {
                    token = token.substring(1);
                }
                Mask mask;
                // Only #existing, a leading ! and comma-separated block lists are read here,
                // whereas WorldEdit's mask parser also accepts other forms such as offset masks
                // with > or <, biome masks with $, and #region.
                if (token.equalsIgnoreCase("#existing")) {
                    mask = pos -> !extent.getBlock(pos).getBlockType().getMaterial().isAir();
                } else {
                    BlockFactory.Partial block = BlockFactory.parsePartial(token);
                    mask = pos -> block.matches(extent.getBlock(pos));
                }
                Mask plain = mask;
                any.add(negate ? pos -> !plain.test(pos) : plain);
            }
            all.add(pos -> {
                for (Mask m : any) {
                    if (m.test(pos)) {
                        return true;
                    }
                }
                return false;
            });
        }
        if (all.isEmpty()) {
            throw new InputParseException("empty mask");
        }
        return pos -> {
            for (Mask m : all) {
                if (!m.test(pos)) {
                    return false;
                }
            }
            return true;
        };
    }
}
