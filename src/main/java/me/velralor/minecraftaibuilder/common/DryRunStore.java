package me.velralor.minecraftaibuilder.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Stages block writes instead of applying them, reading through the staged blocks, then the
 * overlay, then the live world.
 *
 * <p>Keeps the <b>original</b> pre-edit block per key, so the diff reports the net effect of the
 * whole staging. Keys encode coordinates in 26+12+26 bits.
 */
public final class DryRunStore<B> {

    private final Function<Vec3, String> overlay;
    private final Function<String, B> parse;
    private final Function<B, String> name;
    private final long maxBlocks;
    private final Map<String, B> parsed = new HashMap<>();
    private final Map<Long, B> after = new HashMap<>();
    private final Map<Long, String> before = new HashMap<>();

    /**
     * @param overlay   pending states to read under the staging; may return {@code null} for
     *                  "nothing here", and may itself be {@code null}.
     * @param parse     text to block; memoized.
     * @param name      block to text.
     * @param maxBlocks cap on distinct staged positions; exceeding it throws
     *                  {@link EditException}.
     */
    public DryRunStore(Function<Vec3, String> overlay, Function<String, B> parse,
            Function<B, String> name, long maxBlocks) {
        this.overlay = overlay == null ? p -> null : overlay;
        this.parse = parse;
        this.name = name;
        this.maxBlocks = maxBlocks;
    }

    /** Packs a position into one long: 26 bits x, 26 bits z, 12 bits y. */
    public static long key(int x, int y, int z) {
        // x and z keep 26 bits (about ±33 million), y keeps 12 bits (-2048 to 2047); values
        // outside wrap into the field.
        return ((long) (x & 0x3FF_FFFF) << 38) | ((long) (z & 0x3FF_FFFF) << 12) | (y & 0xFFF);
    }

    /** Inverse of {@link #key}, sign-extending each field. */
    public static Vec3 unkey(long k) {
        int x = (int) (k >> 38);
        // Shifting left drops x, then the arithmetic right shift sign-extends z; e.g. z = -1 packs
        // as 0x3FFFFFF and unpacks to -1.
        int z = (int) (k << 26 >> 38);
        // Moving y's 12 bits to the top and shifting back restores its sign; 0xFFF becomes -1.
        int y = (int) (k << 52 >> 52);
        return new Vec3(x, y, z);
    }

    /** What the world would look like at the position — staged over pending, then the live world. */
    public B read(int x, int y, int z, Supplier<B> world) {
        B b = after.get(key(x, y, z));
        if (b != null) {
            return b;
        }
        String o = overlay.apply(new Vec3(x, y, z));
        // Overlay states are parsed once per distinct text, so repeated reads of the same pending
        // state share one block.
        return o != null ? parsed.computeIfAbsent(o, parse) : world.get();
    }

    /** Stage a write, recording the original block the first time the position is touched. */
    public void write(int x, int y, int z, B block, Supplier<B> world) {
        long k = key(x, y, z);
        if (!before.containsKey(k)) {
            // Only a first touch grows the store; re-writes of staged positions never trip the cap.
            if (before.size() >= maxBlocks) {
                throw new EditException("the draft would change more than " + maxBlocks
                        + " blocks (review.max-volume)");
            }
            String o = overlay.apply(new Vec3(x, y, z));
            // The original comes from the overlay when it has one, else the live world, matching
            // what read shows for an unstaged position.
            before.put(k, o != null ? o : name.apply(world.get()));
        }
        after.put(k, block);
    }

    /** Distinct positions staged so far. */
    public int size() {
        return after.size();
    }

    /** The staging as a diff: original to staged, per staged position. */
    public BlockDiff diff() {
        BlockDiff.Builder b = new BlockDiff.Builder();
        for (Map.Entry<Long, B> e : after.entrySet()) {
            // Every key in after also has one in before, since write records before on first
            // touch.
            b.change(unkey(e.getKey()), before.get(e.getKey()), name.apply(e.getValue()));
        }
        return b.build();
    }
}
