package me.velralor.minecraftaibuilder.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/** Terrain plans for `generate foundation|overlay`. Each column of the region
 * gets a y-range derived from its ground height, and matching ranges are
 * merged into as few fills as the shape allows. */
public final class Terrain {

    private Terrain() {}

    /** Fill each column from just above its ground (or from {@code min().y()} for
     * an empty column) up to the top of the region. */
    public static List<Op> foundation(Box region, String[] states, String pattern) {
        int floor = region.min().y();
        int top = region.max().y();
        // Columns without ground start at the region floor, so a bare region is filled completely.
        return fills(region, states, pattern, ground -> ground < floor
                ? new int[]{floor, top} : new int[]{ground + 1, top});
    }

    /** Cover the ground of every non-empty column: {@code raise>0} adds up to that
     * many layers above the ground, otherwise the top {@code depth} ground layers
     * are replaced. */
    public static List<Op> overlay(Box region, String[] states, String pattern, int depth, int raise) {
        int floor = region.min().y();
        int top = region.max().y();
        // Columns without ground produce no range and are skipped; a raise reaching above the
        // region is clamped to its top.
        return fills(region, states, pattern, ground -> ground < floor ? null
                : raise > 0 ? new int[]{ground + 1, Math.min(top, ground + raise)}
                : new int[]{Math.max(floor, ground - depth + 1), ground});
    }

    /** Columns with equal y-range and contiguous x form a run; a run identical to
     * one in the previous z row extends that box across z. */
    private static List<Op> fills(Box region, String[] states, String pattern,
                                  IntFunction<int[]> range) {
        List<Op> out = new ArrayList<>();
        Map<List<Integer>, Box> open = new LinkedHashMap<>();
        for (int z = region.min().z(); z <= region.max().z(); z++) {
            Map<List<Integer>, Box> row = new LinkedHashMap<>();
            int runStart = 0;
            int[] runRange = null;
            // Runs one past max x, so the final run of a row is closed with a null cell.
            for (int x = region.min().x(); x <= region.max().x() + 1; x++) {
                var cell = x > region.max().x() ? null : range.apply(surface(region, states, x, z));
                // An empty range, such as ground at the top with nothing above it, counts as no
                // fill.
                if (cell != null && cell[0] > cell[1]) cell = null;
                if (runRange != null && (cell == null || cell[0] != runRange[0] || cell[1] != runRange[1])) {
                    // Keys hold start, end and y-range, so a box only continues into the next row
                    // when all four match.
                    var key = List.of(runStart, x - 1, runRange[0], runRange[1]);
                    var above = open.remove(key);
                    row.put(key, Box.of(new Vec3(runStart, runRange[0], above == null ? z : above.min().z()),
                            new Vec3(x - 1, runRange[1], z)));
                    runRange = null;
                }
                if (cell != null && runRange == null) {
                    runRange = cell;
                    runStart = x;
                }
            }
            // Boxes from the previous row not extended by this row cannot grow any further and are
            // emitted.
            open.values().forEach(b -> out.add(new Op.Fill(b, pattern)));
            open = row;
        }
        open.values().forEach(b -> out.add(new Op.Fill(b, pattern)));
        return out;
    }

    /** Topmost ground layer of a column, or {@code min().y()-1} for a column
     * without ground. */
    private static int surface(Box region, String[] states, int x, int z) {
        for (int y = region.max().y(); y >= region.min().y(); y--)
            if (BlockTraits.ground(states[RegionCodec.index(region, x, y, z)])) return y;
        return region.min().y() - 1;
    }
}
