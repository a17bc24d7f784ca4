package me.velralor.minecraftaibuilder.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A structure written as a palette and layers of text rows.
 *
 * <p>Each cell is one char into the palette, so a layer reads as the building does from above. A
 * count written in front of a char repeats it; {@code .} and space are skipped cells. A row of
 * {@code ^} (or {@code 3^}) repeats the row above, and a layer whose only row is a repeat repeats
 * the layer below. Rows shorter than the widest row are padded with skipped cells.
 */
public final class Blueprint {

    /** The cell that places nothing. */
    public static final char SKIP = 0;

    /** The repeat marker: reuse the row above; as the only row of a layer it reuses the layer below. */
    public static final char REPEAT = '^';

    /** Upper bound for repeat counts, run lengths, rows per layer and layers. */
    private static final int MAX_REPEAT = 4096;

    /** Range of private use chars used as keys for generated palettes. */
    private static final char FIRST_KEY = 0xE000;
    /**
     * The private use area gives 6400 keys that cannot clash with the reserved chars or typed row
     * chars.
     */
    private static final char LAST_KEY = 0xF8FF;

    private final Map<Character, String> palette;
    /** [y][z][x]; cells past the end of a short row are skipped. */
    private final char[][][] grid;
    private final int sizeX;
    /** Cells that place something. */
    private final long cellCount;

    private Blueprint(Map<Character, String> palette, char[][][] grid, int sizeX, long cellCount) {
        this.palette = palette;
        this.grid = grid;
        this.sizeX = sizeX;
        this.cellCount = cellCount;
    }

    public static Blueprint of(Map<Character, String> palette, List<List<String>> layers) {
        if (layers.isEmpty()) {
            throw new EditException("blueprint has no layers");
        }
        // Digits are counts and '.', ' ' and '^' have their own meaning, so they cannot be keys.
        for (char key : palette.keySet()) {
            if (Character.isDigit(key) || key == '.' || key == ' ' || key == REPEAT) {
                throw new EditException("palette key '" + key + "' is reserved (digits, '.', ' ' and '^')");
            }
        }

        List<char[][]> parsed = new ArrayList<>();
        for (int y = 0; y < layers.size(); y++) {
            List<String> rows = layers.get(y);

            // An empty layer is treated as a literal layer with no rows.
            int layerRepeat = rows.isEmpty() ? -1 : repeatCount(rows.get(0), "layer " + y);
            if (layerRepeat >= 0) {
                if (rows.size() > 1) {
                    throw new EditException("layer " + y + " starts with a repeat, so it must have no other rows");
                }
                // A layer repeat needs an earlier layer to copy; a repeat on layer 0 is an error.
                if (parsed.isEmpty()) {
                    throw new EditException("layer " + y + " repeats the layer below it, but it is the first layer");
                }
                char[][] below = parsed.get(parsed.size() - 1);
                for (int n = 0; n < layerRepeat; n++) {
                    // The layer is shared, not copied.
                    parsed.add(below);
                }
            } else {
                List<char[]> out = new ArrayList<>();
                for (int z = 0; z < rows.size(); z++) {
                    int rowRepeat = repeatCount(rows.get(z), "layer " + y + " row " + z);
                    if (rowRepeat < 0) {
                        out.add(expand(rows.get(z), palette, y, z));
                    } else {
                        // A repeat as the first row of a literal layer is caught above as a layer
                        // repeat, so out is never empty here.
                        char[] before = out.get(out.size() - 1);
                        for (int n = 0; n < rowRepeat; n++) {
                            // The row array is shared; nothing downstream writes to it.
                            out.add(before);
                        }
                    }
                    // Checked after every row so repeats cannot grow a layer far past the limit
                    // before failing.
                    if (out.size() > MAX_REPEAT) {
                        throw new EditException("layer " + y + " has more than " + MAX_REPEAT + " rows");
                    }
                }
                parsed.add(out.toArray(new char[0][]));
            }
            // The layer limit is checked after each input layer, so one repeat of up to 4096 can
            // still overshoot before it fails.
            if (parsed.size() > MAX_REPEAT) {
                throw new EditException("blueprint has more than " + MAX_REPEAT + " layers");
            }
        }

        // Every layer is padded to the deepest layer's row count with empty rows, which read as
        // skipped.
        int sizeZ = parsed.stream().mapToInt(l -> l.length).max().orElse(0);
        char[][][] grid = new char[parsed.size()][sizeZ][];
        int sizeX = 0;
        long cells = 0;
        for (int y = 0; y < grid.length; y++) {
            char[][] rows = parsed.get(y);
            for (int z = 0; z < sizeZ; z++) {
                // Padded rows are zero-length arrays, not filled arrays; at() returns SKIP past
                // their end.
                char[] row = z < rows.length ? rows[z] : new char[0];
                grid[y][z] = row;
                sizeX = Math.max(sizeX, row.length);
                for (char c : row) {
                    if (c != SKIP) {
                        cells++;
                    }
                }
            }
        }
        // cellCount counts shared rows once per position, e.g. a 3-cell row repeated with "2^"
        // adds 9.
        return new Blueprint(Map.copyOf(palette), grid, sizeX, cells);
    }

    /**
     * Builds a blueprint from a flat array of block states in y, z, x order. Each distinct state
     * gets its own palette key. With {@code skipAir}, air cells place nothing.
     */
    public static Blueprint ofStates(int sizeX, int sizeY, int sizeZ, String[] states, boolean skipAir) {
        return ofStates(sizeX, sizeY, sizeZ, states, skipAir, state -> false);
    }

    public static Blueprint ofStates(int sizeX, int sizeY, int sizeZ, String[] states, boolean skipAir,
                                     Predicate<String> skip) {
        // Compared as long so a huge size cannot overflow int and falsely match.
        if ((long) sizeX * sizeY * sizeZ != states.length) {
            throw new IllegalArgumentException("states do not match the size");
        }

        Map<String, Character> keys = new HashMap<>();
        Map<Character, String> palette = new LinkedHashMap<>();
        char[][][] grid = new char[sizeY][sizeZ][sizeX];
        long cells = 0;

        int i = 0;
        for (int y = 0; y < sizeY; y++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    String s = states[i++];
                    boolean air = RegionCodec.isAir(s);
                    if (air && skipAir) {
                        continue;
                    }
                    // Air that is kept is written as plain "air".
                    final String state = air ? "air" : s;
                    if (skip.test(state)) {
                        continue;
                    }
                    Character key = keys.get(state);
                    if (key == null) {
                        // At most 6400 distinct states fit in the key range; one more is an error.
                        if (keys.size() >= LAST_KEY - FIRST_KEY + 1) {
                            throw new EditException("more than " + (LAST_KEY - FIRST_KEY + 1)
                                + " distinct block states; use a smaller region");
                        }
                        // Keys are handed out in first-seen order, starting at 0xE000.
                        key = (char) (FIRST_KEY + keys.size());
                        keys.put(state, key);
                        palette.put(key, state);
                    }
                    grid[y][z][x] = key;
                    cells++;
                }
            }
        }
        return new Blueprint(Map.copyOf(palette), grid, sizeX, cells);
    }

    /**
     * A mirror image along the x or z axis. The palette states are mirrored too, so that
     * directional properties match the mirrored geometry.
     */
    public Blueprint flipped(char axis) {
        if (axis != 'x' && axis != 'z') {
            throw new EditException("flip must be \"x\" or \"z\"");
        }
        char[][][] out = new char[sizeY()][sizeZ()][];
        for (int y = 0; y < sizeY(); y++) {
            for (int z = 0; z < sizeZ(); z++) {
                // For z the row order is reversed and rows are reused unchanged; for x each row is
                // reversed.
                char[] row = grid[y][axis == 'z' ? sizeZ() - 1 - z : z];
                if (axis == 'z') {
                    out[y][z] = row;
                } else {
                    // Short rows are padded to full width when reversed, so their cells move to
                    // the far end.
                    char[] reversed = new char[sizeX];
                    for (int x = 0; x < row.length; x++) {
                        reversed[sizeX - 1 - x] = row[x];
                    }
                    out[y][z] = reversed;
                }
            }
        }
        Map<Character, String> flippedPalette = new HashMap<>();
        // Keys stay the same; only the states are flipped, so the grid needs no remapping.
        palette.forEach((k, v) -> flippedPalette.put(k, StateFlip.flipPattern(v, axis)));
        return new Blueprint(Map.copyOf(flippedPalette), out, sizeX, cellCount);
    }

    /**
     * How many copies a whole row asks for, -1 when it is a literal row to be expanded.
     * @throws EditException when it is a repeat but unusable, saying why.
     */
    private static int repeatCount(String row, String where) {
        // Only a row ending in '^' is a repeat; "^" alone means one copy.
        if (row.isEmpty() || row.charAt(row.length() - 1) != REPEAT) {
            return -1;
        }
        String digits = row.substring(0, row.length() - 1);
        if (digits.isEmpty()) {
            return 1;
        }
        // More than four digits is rejected before parsing, so parseInt cannot overflow.
        if (digits.length() > 4 || !digits.chars().allMatch(Character::isDigit)) {
            throw new EditException("bad repeat '" + row + "' in " + where + "; write \"^\" or e.g. \"3^\"");
        }
        int count = Integer.parseInt(digits);
        if (count < 1 || count > MAX_REPEAT) {
            throw new EditException("repeat count must be 1.." + MAX_REPEAT + " in " + where);
        }
        return count;
    }

    private static char[] expand(String row, Map<Character, String> palette, int y, int z) {
        StringBuilder out = new StringBuilder(row.length());
        int count = 0;
        boolean counting = false;
        for (int i = 0; i < row.length(); i++) {
            char c = row.charAt(i);
            if (Character.isDigit(c)) {
                // Multi-digit counts accumulate, e.g. "12a" gives twelve a's; a count of 0 writes
                // nothing.
                count = count * 10 + (c - '0');
                counting = true;
                if (count > MAX_REPEAT) {
                    throw new EditException("run length too large in layer " + y + " row " + z);
                }
                continue;
            }
            // '.' and space become SKIP (char 0), so they take no palette entry.
            char key = (c == '.' || c == ' ') ? SKIP : c;
            if (c != '.' && c != ' ' && !palette.containsKey(c)) {
                throw new EditException("unknown palette key '" + c + "' in layer " + y + " row " + z);
            }
            for (int k = 0, n = counting ? count : 1; k < n; k++) {
                out.append(key);
            }
            count = 0;
            counting = false;
        }
        if (counting) {
            throw new EditException("row ends with a count in layer " + y + " row " + z);
        }
        return out.toString().toCharArray();
    }

    /** A copy with only layers {@code [fromY, toY)}. */
    public Blueprint slice(int fromY, int toY) {
        // The palette is shared and row arrays are not copied; only the outer layer array is new.
        char[][][] part = Arrays.copyOfRange(grid, fromY, toY);
        long cells = 0;
        for (char[][] layer : part) {
            for (char[] row : layer) {
                for (char c : row) {
                    if (c != SKIP) {
                        cells++;
                    }
                }
            }
        }
        return new Blueprint(palette, part, sizeX, cells);
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return grid.length;
    }

    public int sizeZ() {
        return grid.length == 0 ? 0 : grid[0].length;
    }

    public long cellCount() {
        return cellCount;
    }

    public Map<Character, String> palette() {
        return palette;
    }

    /** The palette key at one cell, {@link #SKIP} past the end of a short row. */
    public char at(int x, int y, int z) {
        char[] row = grid[y][z];
        return x < row.length ? row[x] : SKIP;
    }

    /** Visits every filled cell with its coordinates inside the blueprint and its state string. */
    public void forEachCell(CellVisitor visitor) {
        for (int y = 0; y < sizeY(); y++) {
            for (int z = 0; z < sizeZ(); z++) {
                char[] row = grid[y][z];
                for (int x = 0; x < row.length; x++) {
                    if (row[x] != SKIP) {
                        visitor.visit(x, y, z, palette.get(row[x]));
                    }
                }
            }
        }
    }

    public interface CellVisitor {
        void visit(int x, int y, int z, String state);
    }
}
