// Stand-in for WorldEdit 7's PatternFactory: a block, or a weighted list such as 70%stone_bricks,30%andesite.
package com.sk89q.worldedit.extension.factory;

import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.util.List;
import java.util.regex.Matcher;

public class PatternFactory {

    private static final java.util.regex.Pattern WEIGHT = java.util.regex.Pattern.compile("^(\\d+(?:\\.\\d+)?)%");

    /** Entries without a weight weigh 1. */
    public Pattern parseFromInput(String input, ParserContext context) throws InputParseException {
        List<String> tokens = BlockFactory.split(input, ',');
        int n = tokens.size();
        BaseBlock[] blocks = new BaseBlock[n];
        double[] weights = new double[n];
        double total = 0;
        for (int i = 0; i < n; i++) {
            String token = tokens.get(i).trim();
            Matcher m = WEIGHT.matcher(token);
            weights[i] = 1;
            if (m.find()) {
                weights[i] = Double.parseDouble(m.group(1));
                token = token.substring(m.end());
            }
            blocks[i] = BlockFactory.parseState(token).toBaseBlock();
            total += weights[i];
        }
        if (n == 1) {
            BaseBlock only = blocks[0];
            return pos -> only;
        }
        double sum = total;
        // The choice is fixed by a hash of the position, so the same position always gives the
        // same block, unlike WorldEdit's random pattern, which draws a fresh random number on each
        // call.
        return pos -> {
            double r = unit(pos) * sum;
            for (int i = 0; i < n - 1; i++) {
                r -= weights[i];
                if (r < 0) {
                    return blocks[i];
                }
            }
            return blocks[n - 1];
        };
    }

    /** A fixed pseudo-random number in [0, 1) per position, so the same build comes out the same. */
    private static double unit(BlockVector3 p) {
        long h = p.x() * 0x9E3779B97F4A7C15L ^ p.y() * 0xC2B2AE3D27D4EB4FL ^ p.z() * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return ((h ^ (h >>> 31)) >>> 11) * 0x1.0p-53;
    }
}
