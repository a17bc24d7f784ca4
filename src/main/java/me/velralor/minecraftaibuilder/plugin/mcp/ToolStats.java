package me.velralor.minecraftaibuilder.plugin.mcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Running tally of what each tool has contributed to the model's context, thread-safe.
 * Text is counted in characters (~3.5 chars/token); images use the common
 * ~750 pixels/token rule of thumb.
 */
public final class ToolStats {

    /** Pseudo-tool for the one-off payloads loaded at session start. */
    public static final String SESSION = "(session start)";

    /** One tool's row. */
    public record Row(String tool, long calls, long argChars, long resultChars, long imagePixels) {
        public long tokens() {
            // Worked example: 700 chars plus a 300×250 image give 200 + 100 = 300 tokens.
            return Math.round((argChars + resultChars) / 3.5 + imagePixels / 750.0);
        }
    }

    /** tool -> {calls, argChars, resultChars, imagePixels} */
    private final Map<String, long[]> rows = new LinkedHashMap<>();

    public synchronized void record(String tool, long argChars, long resultChars, long imagePixels) {
        // Array slots are calls, argChars, resultChars, imagePixels in that order; rows() reads
        // them by these indices into each Row.
        long[] r = rows.computeIfAbsent(tool, k -> new long[4]);
        r[0]++;
        r[1] += argChars;
        r[2] += resultChars;
        r[3] += imagePixels;
    }

    /** Snapshot, heaviest first. */
    public synchronized List<Row> rows() {
        List<Row> out = new ArrayList<>();
        rows.forEach((tool, r) -> out.add(new Row(tool, r[0], r[1], r[2], r[3])));
        // Sorted by estimated tokens, descending; ties keep first-recorded order from the
        // LinkedHashMap.
        out.sort((a, b) -> Long.compare(b.tokens(), a.tokens()));
        return out;
    }

    public synchronized void reset() {
        rows.clear();
    }

    /** Pixel count (width × height) from a PNG's IHDR chunk; 0 for anything unparseable. */
    public static long pngPixels(byte[] png) {
        // Only bytes 1–3 of the signature are checked; 24 bytes cover the signature, the IHDR
        // length and type, and the width and height fields.
        if (png == null || png.length < 24 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') return 0;
        // Width is at offset 16 and height at 20, both big-endian; widening to long before
        // multiplying avoids int overflow.
        return (long) readInt(png, 16) * readInt(png, 20);
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16)
                | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }
}
