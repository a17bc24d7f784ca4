package me.velralor.minecraftaibuilder.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * An immutable set of block changes, one per position, each from a before to an after state.
 * Changes are kept bottom-up (y, then z, then x), so lists and writes built from them are
 * repeatable and place supporting blocks first.
 */
public final class BlockDiff {

    public enum Kind { ADDED, REMOVED, CHANGED }

    public record Change(Vec3 pos, String before, String after) {
        public Kind kind() {
            boolean wasAir = RegionCodec.isAir(before);
            boolean isAir = RegionCodec.isAir(after);
            // Anything other than air to block or block to air is CHANGED, including one block
            // swapped for another.
            return wasAir && !isAir ? Kind.ADDED : isAir && !wasAir ? Kind.REMOVED : Kind.CHANGED;
        }
    }

    /** Per block type: how many appear and how many disappear. */
    public record TypeCount(String type, int added, int removed) {}

    public record Stats(int added, int removed, int changed, List<TypeCount> types) {}

    /** The writes that carry out an apply or revert, and the positions found in another state. */
    public record Revert(List<Op.BlockAt> blocks, List<Change> conflicts) {}

    private static final BlockDiff EMPTY = new BlockDiff(List.of());
    private static final int MAGIC = 0x42443031; // "BD01"
    /**
     * y comes first, so lower layers sort before the blocks they support.
     */
    private static final Comparator<Change> ORDER = Comparator.<Change>comparingInt(c -> c.pos().y())
            .thenComparingInt(c -> c.pos().z()).thenComparingInt(c -> c.pos().x());

    private final List<Change> changes;

    private BlockDiff(List<Change> changes) {
        // The copy makes the list immutable; it rejects null elements.
        this.changes = List.copyOf(changes);
    }

    public static final class Builder {
        private final List<Change> changes = new ArrayList<>();

        /** Records a change; one that ends where it started is dropped. */
        public Builder change(Vec3 pos, String before, String after) {
            // same() treats null and all air variants as equal, so a swap between two kinds of air
            // is dropped.
            if (!same(before, after)) {
                changes.add(new Change(pos, before, after));
            }
            return this;
        }

        public BlockDiff build() {
            // Sorting here gives bottom-up order whatever order changes were recorded in. A second
            // change at a position is kept beside the first, not merged.
            changes.sort(ORDER);
            return new BlockDiff(changes);
        }
    }

    /** Whether two states are the same block; every air variant, and null, count as air. */
    public static boolean same(String a, String b) {
        return Objects.equals(a, b) || RegionCodec.isAir(a) && RegionCodec.isAir(b);
    }

    public static BlockDiff empty() {
        return EMPTY;
    }

    public List<Change> changes() {
        return changes;
    }

    public int size() {
        return changes.size();
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    /** The box around every changed position, or {@code null} when nothing changed. */
    public Box bounds() {
        if (changes.isEmpty()) {
            return null;
        }
        Vec3 lo = changes.get(0).pos();
        Vec3 hi = lo;
        for (Change c : changes) {
            lo = Vec3.min(lo, c.pos());
            hi = Vec3.max(hi, c.pos());
        }
        return Box.of(lo, hi);
    }

    /**
     * Counts per kind, and per type what appeared and disappeared, busiest types first. A change
     * that keeps the type (a stair turned) counts as changed but moves no type.
     */
    public Stats stats() {
        // Indexed by Kind ordinal (ADDED, REMOVED, CHANGED); reordering the enum would swap the
        // Stats fields below.
        int[] kinds = new int[3];
        Map<String, int[]> types = new HashMap<>();
        for (Change c : changes) {
            kinds[c.kind().ordinal()]++;
            String from = RegionCodec.stripProperties(c.before());
            String to = RegionCodec.stripProperties(c.after());
            if (Objects.equals(from, to)) {
                continue;
            }
            // For example, stone to dirt adds one to dirt's added count and one to stone's removed
            // count.
            if (!RegionCodec.isAir(to)) {
                types.computeIfAbsent(to, t -> new int[2])[0]++;
            }
            if (!RegionCodec.isAir(from)) {
                types.computeIfAbsent(from, t -> new int[2])[1]++;
            }
        }
        List<TypeCount> rows = new ArrayList<>();
        types.forEach((type, n) -> rows.add(new TypeCount(type, n[0], n[1])));
        // The negated sum puts the busiest types first; ties go by name so the output is
        // repeatable.
        rows.sort(Comparator.comparingInt((TypeCount t) -> -(t.added() + t.removed()))
                .thenComparing(TypeCount::type));
        return new Stats(kinds[0], kinds[1], kinds[2], rows);
    }

    /** The kind of every change inside {@code box}, by {@link RegionCodec} index. */
    public Map<Integer, Kind> highlight(Box box) {
        Map<Integer, Kind> out = new HashMap<>();
        for (Change c : changes) {
            Vec3 p = c.pos();
            // Changes outside the box are skipped; their index would fall outside the array or
            // land on the wrong cell.
            if (box.contains(Box.of(p, p))) {
                out.put(RegionCodec.index(box, p.x(), p.y(), p.z()), c.kind());
            }
        }
        return out;
    }

    /**
     * A copy of {@code states} (over {@code box}) with every change inside the box set to its
     * after state, or to its before state when {@code after} is false. The input is left as is,
     * so one current image gives both sides.
     */
    public String[] overlay(Box box, String[] states, boolean after) {
        // Cloned so the caller's array stays unchanged and can be overlaid again for the other
        // side.
        String[] out = states.clone();
        for (Change c : changes) {
            Vec3 p = c.pos();
            if (box.contains(Box.of(p, p))) {
                out[RegionCodec.index(box, p.x(), p.y(), p.z())] = after ? c.after() : c.before();
            }
        }
        return out;
    }

    /** Writes that take the world from before to after, checked against {@code now}. */
    public Revert apply(Function<Vec3, String> now, boolean force) {
        return move(now, force, true);
    }

    /** Writes that take the world from after back to before, checked against {@code now}. */
    public Revert revert(Function<Vec3, String> now, boolean force) {
        return move(now, force, false);
    }

    /**
     * A position already at the target needs no write. One holding neither side was changed by
     * something else: it is reported as a conflict (expected, now), unless {@code force} writes
     * it anyway.
     */
    private Revert move(Function<Vec3, String> now, boolean force, boolean forward) {
        List<Op.BlockAt> blocks = new ArrayList<>();
        List<Change> conflicts = new ArrayList<>();
        for (Change c : changes) {
            String target = forward ? c.after() : c.before();
            String expected = forward ? c.before() : c.after();
            String current = now.apply(c.pos());
            // A position already at the target needs no write, so applying the same diff twice
            // writes nothing the second time.
            if (same(current, target)) {
                continue;
            }
            if (force || same(current, expected)) {
                // A null side means air, and a write needs a state name.
                blocks.add(new Op.BlockAt(c.pos(), target == null ? "air" : target));
            } else {
                // The conflict carries the expected state as before and the state actually found
                // as after.
                conflicts.add(new Change(c.pos(), expected, current));
            }
        }
        return new Revert(blocks, conflicts);
    }

    /** gzip of [MAGIC][count][paletteSize][entries (writeUTF)] then [position key, before, after] per change. */
    public byte[] encode() {
        try {
            var bytes = new ByteArrayOutputStream();
            // The gzip stream must be closed before toByteArray, or its trailer is missing and
            // decode fails.
            try (var out = new DataOutputStream(new GZIPOutputStream(bytes))) {
                Map<String, Integer> palette = new LinkedHashMap<>();
                for (Change c : changes) {
                    // Null is stored as "air", so a decoded diff has "air" where the original had
                    // null. Indices are given in first-seen order, and the LinkedHashMap writes
                    // the palette in that same order.
                    palette.putIfAbsent(state(c.before()), palette.size());
                    palette.putIfAbsent(state(c.after()), palette.size());
                }
                out.writeInt(MAGIC);
                out.writeInt(changes.size());
                out.writeInt(palette.size());
                for (String s : palette.keySet()) out.writeUTF(s);
                for (Change c : changes) {
                    // Positions are packed with DryRunStore.key; decode reverses it with unkey.
                    out.writeLong(DryRunStore.key(c.pos().x(), c.pos().y(), c.pos().z()));
                    out.writeInt(palette.get(state(c.before())));
                    out.writeInt(palette.get(state(c.after())));
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Inverse of {@link #encode}, keeping the change order. */
    public static BlockDiff decode(byte[] data) {
        try (var in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
            if (in.readInt() != MAGIC) throw new IOException("not a block diff");
            int count = in.readInt();
            // Checked before anything is allocated for it, so a corrupt count fails cheaply.
            if (count < 0) throw new IOException("bad change count " + count);
            String[] palette = new String[in.readInt()];
            for (int i = 0; i < palette.length; i++) palette[i] = in.readUTF();
            List<Change> changes = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Vec3 pos = DryRunStore.unkey(in.readLong());
                // Arguments are evaluated left to right, so the reads follow encode's
                // before-then-after order. An index outside the palette throws, and that is
                // reported below as corrupt data.
                changes.add(new Change(pos, palette[in.readInt()], palette[in.readInt()]));
            }
            return new BlockDiff(changes);
        } catch (IOException | RuntimeException e) {
            throw new EditException("corrupt diff data: " + e.getMessage(), e);
        }
    }

    private static String state(String s) {
        return s == null ? "air" : s;
    }
}
