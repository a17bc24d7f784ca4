package me.velralor.minecraftaibuilder.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Indexing, summary and palette/RLE encoding of a cuboid's block states.
 *
 * <p>The block array is {@code box.volume()} entries long, indexed as
 * {@code (y - minY) * sizeZ * sizeX + (z - minZ) * sizeX + (x - minX)}.</p>
 *
 * <p>{@link #encode} produces a palette map with one char per distinct block
 * state ('_' = air), rows run-length encoded as {@code N<c>} for 3+ identical
 * cells and literal chars otherwise. {@link #crop} extracts a sub-cuboid.</p>
 */
public final class RegionCodec {

    private RegionCodec() {}

    public static int index(Box box, int x, int y, int z) {
        // Layout is y-major, then z, then x, so x is the fastest-varying axis. For example, in a
        // 4x3x5 (x,y,z) box, the cell at offset (1,2,3) from min maps to 2*20 + 3*4 + 1 = 53.
        // Coordinates outside the box are not checked and can give an out-of-range or wrong index.
        return (y - box.min().y()) * (box.sizeZ() * box.sizeX())
                + (z - box.min().z()) * box.sizeX()
                + (x - box.min().x());
    }

    /** Extracts {@code inner} (inside {@code box}) as a fresh state array, x-fastest. */
    public static String[] crop(Box box, String[] states, Box inner) {
        // The output uses the same y, z, x order as index, so the result is itself a valid state
        // array for a box shaped like inner.
        String[] out = new String[(int) inner.volume()];
        int i = 0;
        for (int y = inner.min().y(); y <= inner.max().y(); y++)
            for (int z = inner.min().z(); z <= inner.max().z(); z++)
                for (int x = inner.min().x(); x <= inner.max().x(); x++)
                    out[i++] = states[index(box, x, y, z)];
        return out;
    }

    public static boolean isAir(String state) {
        // A null state counts as air, so unset cells are treated like empty space in every caller.
        return state == null || state.equals("air") || state.equals("cave_air") || state.equals("void_air");
    }

    // ---- summary ----------------------------------------------------------

    public record Summary(
            Box box,
            long volume,
            long nonAir,
            Box nonAirBounds,
            Map<String, Long> counts,
            Integer surfaceMin,
            Integer surfaceMax,
            List<String> heightmap) {}

    /**
     * Single pass over {@code states}: counts base block types on the stripped
     * state and records each column's highest non-air y. When {@code withHeights}
     * is set, the heightmap lists these heights relative to the box's minimum y,
     * x-fastest rows running -z..+z. Columns without a single non-air block
     * record {@code -1} and are skipped for {@code surfaceMin/Max}, which are
     * absolute y values.
     */
    public static Summary summarize(Box box, String[] states, int topCounts, boolean withHeights) {
        Map<String, Long> counts = new HashMap<>();
        long nonAir = 0;
        Vec3 lo = null, hi = null;
        // column scratch: top[dz][dx] = highest non-air relative y, -1 = all air
        int[][] top = new int[box.sizeZ()][box.sizeX()];
        // Each cell starts at -1 so columns that hold only air stay at -1 in the heightmap.
        for (int[] row : top) Arrays.fill(row, -1);

        for (int y = box.min().y(); y <= box.max().y(); y++) {
            for (int z = box.min().z(); z <= box.max().z(); z++) {
                for (int x = box.min().x(); x <= box.max().x(); x++) {
                    String s = states[index(box, x, y, z)];
                    String type = stripProperties(s);
                    // Null states are tallied under "air" so the counts never contain a null key.
                    counts.merge(type == null ? "air" : type, 1L, Long::sum);
                    // Air is tested on the stripped type, so air variants carrying properties
                    // still count as air.
                    if (!isAir(type)) {
                        nonAir++;
                        Vec3 p = new Vec3(x, y, z);
                        lo = lo == null ? p : Vec3.min(lo, p);
                        hi = hi == null ? p : Vec3.max(hi, p);
                        // y ascends so the last write per column is the highest
                        top[z - box.min().z()][x - box.min().x()] = y - box.min().y();
                    }
                }
            }
        }

        Map<String, Long> sorted = new LinkedHashMap<>();
        // Entries are kept in descending count order, and only the first topCounts survive. Ties
        // keep the HashMap iteration order, so among equal counts the kept entries are not fixed.
        // A negative topCounts makes limit throw.
        counts.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(topCounts)
                .forEach(e -> sorted.put(e.getKey(), e.getValue()));

        Integer sMin = null, sMax = null;
        List<String> heights = withHeights ? new ArrayList<>() : null;
        for (int[] row : top) {
            StringBuilder line = withHeights ? new StringBuilder() : null;
            for (int i = 0; i < row.length; i++) {
                int h = row[i];
                if (h >= 0) {
                    // Relative heights are shifted back to absolute y only for surfaceMin/Max. The
                    // heightmap rows keep the relative values.
                    int abs = h + box.min().y();
                    sMin = sMin == null ? abs : Math.min(sMin, abs);
                    sMax = sMax == null ? abs : Math.max(sMax, abs);
                }
                if (line != null) line.append(i == 0 ? "" : ",").append(h);
            }
            if (heights != null) heights.add(line.toString());
        }

        // With no non-air cell, nonAirBounds, surfaceMin and surfaceMax are all null.
        return new Summary(box, box.volume(), nonAir, lo == null ? null : Box.of(lo, hi),
                sorted, sMin, sMax, heights);
    }

    // ---- palette encoding -------------------------------------------------

    public record Encoded(Map<Character, String> palette, List<List<String>> layers) {}

    /** Palette key characters, handed out in order to non-air block states. */
    private static final String KEYS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
            + "#$%&*+-=@!?~<>/|:;"
            + "αβγδεζηθικλμνξοπρστυφχψω"        // 24 lowercase greek
            + "ΓΔΘΛΞΠΣΦΨΩ"                       // 10 uppercase greek
            // 25 lowercase cyrillic
            + "бвгджзийклмнптфцчшщ" + "ъыьэюя"
            // 20 uppercase cyrillic
            + "БГДЖЗИЙЛПФЦЧШЩ" + "ЪЫЬЭЮЯ";

    /** Reserved for 'air'; never given to a real block state. */
    public static final char AIR_KEY = '_';

    /**
     * Assigns palette chars in first-seen order and emits one row per (y, z),
     * x-fastest. Rows equal to their predecessor in the plane, and planes equal
     * to their predecessor, collapse into an {@code N^} marker meaning the
     * previous entry repeats N more times ({@code ^} alone for one repeat).
     */
    public static Encoded encode(Box box, String[] states) {
        Map<String, Character> keys = new HashMap<>();
        Map<Character, String> palette = new LinkedHashMap<>();
        List<List<String>> layers = new ArrayList<>();
        for (int y = box.min().y(); y <= box.max().y(); y++) {
            List<String> rows = new ArrayList<>();
            for (int z = box.min().z(); z <= box.max().z(); z++) {
                StringBuilder row = new StringBuilder();
                // The char 0 never occurs as a key, so the first cell of a row always starts a
                // fresh run. The zero-length run it closes is dropped by appendRun.
                char prev = 0;
                int run = 0;
                for (int x = box.min().x(); x <= box.max().x(); x++) {
                    String s = states[index(box, x, y, z)];
                    // Every air variant and null collapse to the single "air" entry, so they share
                    // AIR_KEY.
                    char key = keyFor(isAir(s) ? "air" : s, keys, palette);
                    if (key == prev) {
                        run++;
                    } else {
                        appendRun(row, prev, run);
                        prev = key;
                        run = 1;
                    }
                }
                // Flushes the final run, which the loop only closes when the key changes.
                appendRun(row, prev, run);
                rows.add(row.toString());
            }
            layers.add(rows);
        }
        return new Encoded(palette, packLayers(layers));
    }

    /** Fuses runs of identical planes into a bare {@code N^} entry. */
    private static List<List<String>> packLayers(List<List<String>> layers) {
        List<List<String>> out = new ArrayList<>();
        int run = 0;
        for (int y = 0; y < layers.size(); y++) {
            // Planes are compared after their rows are built but before row packing. Equal raw
            // planes therefore also pack to equal output, and only the first one of a run is
            // emitted in full.
            if (y > 0 && layers.get(y).equals(layers.get(y - 1))) {
                run++;
                continue;
            }
            if (run > 0) out.add(List.of(repeat(run)));
            run = 0;
            out.add(packRows(layers.get(y)));
        }
        // A trailing run of repeated planes has no following plane to trigger the flush, so it is
        // written here.
        if (run > 0) out.add(List.of(repeat(run)));
        return out;
    }

    /** Fuses rows that equal their predecessor into an {@code N^} entry. */
    private static List<String> packRows(List<String> rows) {
        List<String> out = new ArrayList<>();
        int run = 0;
        for (int z = 0; z < rows.size(); z++) {
            if (z > 0 && rows.get(z).equals(rows.get(z - 1))) {
                run++;
                continue;
            }
            if (run > 0) out.add(repeat(run));
            run = 0;
            out.add(rows.get(z));
        }
        // A trailing run of repeated rows is flushed here for the same reason.
        if (run > 0) out.add(repeat(run));
        return out;
    }

    /** An {@code N^} repetition marker, omitting N when it is 1. */
    private static String repeat(int run) {
        return (run == 1 ? "" : String.valueOf(run)) + "^";
    }

    private static char keyFor(String state, Map<String, Character> keys, Map<Character, String> palette) {
        Character existing = keys.get(state);
        if (existing != null) return existing;
        char key;
        if (state.equals("air")) {
            key = AIR_KEY;
        } else {
            // Counting non-air palette entries gives the next free KEYS index. Air uses '_'
            // outside KEYS and must not consume a slot. The count is recomputed on each new state,
            // so cost grows with the palette size.
            int used = (int) palette.keySet().stream().filter(c -> c != AIR_KEY).count();
            if (used >= KEYS.length()) {
                // Once every KEYS char is used, the next distinct non-air state fails here instead
                // of reusing a char.
                throw new EditException("region has more than " + KEYS.length()
                        + " distinct block states; read a smaller region");
            }
            key = KEYS.charAt(used);
        }
        keys.put(state, key);
        palette.put(key, state);
        return key;
    }

    private static void appendRun(StringBuilder row, char key, int run) {
        if (run == 0) return;
        // Only runs of 3 or more become N<c>. Shorter runs are written literally, since "2A" would
        // be no shorter than "AA".
        if (run >= 3) row.append(run).append(key);
        else row.append(String.valueOf(key).repeat(run));
    }

    /** "minecraft:stone[variant=x]" -> "minecraft:stone". */
    public static String stripProperties(String state) {
        if (state == null) return null;
        // Everything from the first '[' onward is dropped. A state without brackets is returned
        // unchanged.
        int bracket = state.indexOf('[');
        return bracket < 0 ? state : state.substring(0, bracket);
    }
}
