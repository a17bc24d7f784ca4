package me.velralor.minecraftaibuilder.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Binary layer for full-region state arrays: a gzipped palette followed by
 *  run-length encoded palette indices. */
public final class StateArrays {

    private StateArrays() {}

    /** gzip of [MAGIC][count] [paletteSize][entries (writeUTF)] [paletteIndex,runLength]... in iteration order. */
    public static byte[] encode(String[] states) {
        try {
            var bytes = new ByteArrayOutputStream();
            try (var out = new DataOutputStream(new GZIPOutputStream(bytes))) {
                Map<String, Integer> palette = new LinkedHashMap<>();
                // Every air variant is stored as "air", so different air states share one palette
                // entry and one run.
                for (String s : states) palette.putIfAbsent(RegionCodec.isAir(s) ? "air" : s, palette.size());
                out.writeInt(MAGIC);
                out.writeInt(states.length);
                out.writeInt(palette.size());
                for (String k : palette.keySet()) out.writeUTF(k);

                int i = 0;
                // Runs compare palette indices, so neighbouring air variants join into a single
                // run.
                while (i < states.length) {
                    int p = palette.get(RegionCodec.isAir(states[i]) ? "air" : states[i]);
                    int run = 1;
                    while (i + run < states.length && palette.get(RegionCodec.isAir(states[i + run]) ? "air" : states[i + run]) == p) run++;
                    out.writeInt(p);
                    out.writeInt(run);
                    i += run;
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Inverse of {@link #encode}; {@code maxLength} bounds the declared
     *  state count so corrupt data can't trigger a huge allocation. */
    public static String[] decode(byte[] data, long maxLength) {
        try (var in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
            if (in.readInt() != MAGIC) throw new IOException("not a state array");
            int length = in.readInt();
            // Checked before allocating the output array, so a corrupt count fails before memory
            // is taken.
            if (length < 0 || length > maxLength) throw new IOException(length + " states is more than " + maxLength);
            // Every palette entry is used by at least one state, so more entries than states is
            // corrupt data too.
            int entries = in.readInt();
            if (entries < 0 || entries > length) throw new IOException("bad palette size " + entries);
            String[] palette = new String[entries];
            for (int i = 0; i < palette.length; i++) palette[i] = in.readUTF();
            String[] out = new String[length];
            for (int i = 0; i < length; ) {
                // A palette index outside the palette raises ArrayIndexOutOfBoundsException, which
                // is reported as corrupt data below.
                String state = palette[in.readInt()];
                int run = in.readInt();
                // Runs must be positive and stay inside the declared count; this also rules out a
                // loop that never advances.
                if (run <= 0 || i + run > length) throw new IOException("bad run");
                Arrays.fill(out, i, i + run, state);
                i += run;
            }
            return out;
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            throw new EditException("corrupt region data: " + e.getMessage(), e);
        }
    }

    private static final int MAGIC = 0x53413031; // "SA01"
}
