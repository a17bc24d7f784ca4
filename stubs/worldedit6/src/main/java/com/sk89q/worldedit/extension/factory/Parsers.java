// Stand-in for WorldEdit 6's input parsers, legacy numbers only: a block is id[:data], a pattern a comma
// list of [weight%]id[:data], a mask a space-separated intersection of comma unions, each optionally
// led by ! (not), > (the block below matches) or < (the block above matches), or #existing.
package com.sk89q.worldedit.extension.factory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.regex.Matcher;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.pattern.Pattern;

public final class Parsers {
    /**
     * Only numeric ids are read; block names such as stone, which WorldEdit 6 also accepts, fail
     * this match.
     */
    private static final java.util.regex.Pattern BLOCK =
            java.util.regex.Pattern.compile("(?:(\\d+(?:\\.\\d+)?)%)?(\\d{1,4})(?::(\\d{1,2}))?");

    private Parsers() {}

    public static BaseBlock block(String input, ParserContext context) throws InputParseException {
        Matcher m = match(input.trim());
        if (m.group(1) != null) throw new InputParseException("a block takes no weight: " + input);
        return block(m);
    }

    public static Pattern pattern(String input, ParserContext context) throws InputParseException {
        List<BaseBlock> blocks = new ArrayList<>();
        List<Double> upTo = new ArrayList<>();
        double total = 0;
        for (String part : input.split(",")) {
            Matcher m = match(part.trim());
            // Unweighted entries count as weight 1, as if written 1%.
            total += m.group(1) == null ? 1 : Double.parseDouble(m.group(1));
            blocks.add(block(m));
            upTo.add(total);
        }
        if (blocks.size() == 1) {
            BaseBlock only = blocks.get(0);
            return position -> only;
        }
        double sum = total;
        // The pick depends on the position alone, so a pattern gives the same result however often
        // or in whatever order it is applied.
        return position -> {
            // Unlike WorldEdit's random pattern, which draws a fresh random number on each call,
            // this pick is seeded by the position, so repeated applies here always agree.
            long seed = ((long) position.getBlockX() * 73856093L) ^ ((long) position.getBlockY() * 19349663L)
                    ^ ((long) position.getBlockZ() * 83492791L);
            double pick = new SplittableRandom(seed).nextDouble() * sum;
            for (int i = 0; i < blocks.size(); i++) {
                if (pick < upTo.get(i)) return blocks.get(i);
            }
            return blocks.get(blocks.size() - 1);
        };
    }

    public static Mask mask(String input, ParserContext context) throws InputParseException {
        Mask all = null;
        for (String part : input.trim().split("\\s+")) {
            if (part.isEmpty()) continue;
            Mask one = maskPart(part, context);
            Mask before = all;
            all = before == null ? one : position -> before.test(position) && one.test(position);
        }
        if (all == null) throw new InputParseException("empty mask");
        return all;
    }

    private static Mask maskPart(String part, ParserContext context) throws InputParseException {
        EditSession extent = context.getExtent();
        if (extent == null) throw new InputParseException("a mask needs an edit session to read");
        if (part.startsWith("!")) {
            Mask inner = maskPart(part.substring(1), context);
            return position -> !inner.test(position);
        }
        if (part.startsWith(">") || part.startsWith("<")) {
            Mask inner = maskPart(part.substring(1), context);
            int dy = part.charAt(0) == '>' ? -1 : 1;
            return position -> inner.test(position.add(0, dy, 0));
        }
        // Of WorldEdit's special masks only #existing is read here; others such as #region, $biome
        // or =expression fall through to the block match and fail.
        if (part.equals("#existing")) return position -> !extent.getBlock(position).isAir();
        Set<Integer> exact = new HashSet<>();
        Set<Integer> anyData = new HashSet<>();
        for (String token : part.split(",")) {
            Matcher m = match(token);
            if (m.group(1) != null) throw new InputParseException("a mask takes no weight: " + token);
            // A bare id matches every data value when the caller prefers wildcards, else data 0.
            if (m.group(3) == null && context.isPreferringWildcard()) anyData.add(Integer.parseInt(m.group(2)));
            else exact.add(key(block(m)));
        }
        return position -> {
            BaseBlock b = extent.getBlock(position);
            return anyData.contains(b.getId()) || exact.contains(key(b));
        };
    }

    private static Matcher match(String token) throws InputParseException {
        Matcher m = BLOCK.matcher(token);
        if (!m.matches()) {
            throw new InputParseException("'" + token + "' is not a block: WorldEdit 6 here takes numeric id[:data]");
        }
        return m;
    }

    private static BaseBlock block(Matcher m) throws InputParseException {
        int id = Integer.parseInt(m.group(2));
        int data = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        if (id > 4095 || data > 15) throw new InputParseException("no block " + id + ":" + data);
        return new BaseBlock(id, data);
    }

    private static int key(BaseBlock b) {
        return b.getId() << 4 | b.getData();
    }
}
