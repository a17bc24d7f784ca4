package me.velralor.minecraftaibuilder.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The live world's states over a list of boxes, read bottom-up in slabs of whole layers so a
 * read can be spread over ticks. Each box keeps one array in {@link RegionCodec} order; since the
 * array is y-major, a slab of layers is one contiguous range of it.
 */
public final class RegionSnapshot {

    private final List<Box> boxes;
    private final String[][] arrays;
    /** The box being read and the next layer of it; {@code at == boxes.size()} once done. */
    private int at;
    private int nextY;

    /**
     * Copies the list, so later changes to the caller's list never reach a snapshot. An empty list
     * is done from the start.
     */
    public RegionSnapshot(List<Box> boxes) {
        this.boxes = List.copyOf(boxes);
        this.arrays = new String[boxes.size()][];
        // Reading starts at the bottom layer of the first box. With no boxes the value is never
        // used.
        nextY = boxes.isEmpty() ? 0 : boxes.get(0).min().y();
    }

    /** Reads everything on the calling thread, in slabs of about {@code perTick} blocks. */
    public void readAll(WorldEditBridge bridge, String world, long perTick) {
        // Each step reads at least one layer, so the loop always ends.
        while (!step(bridge, world, perTick)) {
            // each step reads one budget's worth
        }
    }

    /**
     * Reads about {@code perTick} more blocks, at least one layer, and returns whether the
     * snapshot is complete. Small boxes share a step while whole layers of the next one still fit.
     */
    public boolean step(WorldEditBridge bridge, String world, long perTick) {
        long left = perTick;
        while (!done()) {
            Box box = boxes.get(at);
            long layer = (long) box.sizeX() * box.sizeZ();
            // A step stops before a layer that overflows the budget, but only once something has
            // been read. A fresh step always reads at least one layer, even when one layer exceeds
            // perTick or perTick is zero or less.
            if (left < layer && left < perTick) {
                break;
            }
            // One layer at least, at most the layers left in the box, else as many as the budget
            // holds. For a 10x10 box (layer 100) and perTick 250, two layers are read.
            int layers = (int) Math.max(1, Math.min(box.max().y() - nextY + 1, left / layer));
            String[] part = bridge.read(world, box.withY(nextY, nextY + layers - 1));
            if (arrays[at] == null) {
                arrays[at] = new String[(int) box.volume()];
            }
            // The array is y-major, so the slab lands at its first layer times the layer size.
            // Layer 3 of a 10x10 box starts at offset 300.
            System.arraycopy(part, 0, arrays[at], (int) ((nextY - box.min().y()) * layer), part.length);
            nextY += layers;
            left -= layers * layer;
            // The box index moves on only after its top layer is read. nextY is then reset to the
            // next box's bottom.
            if (nextY > box.max().y() && ++at < boxes.size()) {
                nextY = boxes.get(at).min().y();
            }
            // left can go below zero after a forced layer larger than the budget.
            if (left <= 0) {
                break;
            }
        }
        return done();
    }

    public boolean done() {
        return at >= boxes.size();
    }

    /** An unread snapshot over the same boxes. */
    public RegionSnapshot fresh() {
        return new RegionSnapshot(boxes);
    }

    public List<Box> boxes() {
        return boxes;
    }

    /** The states of box {@code i}, in {@link RegionCodec} order. */
    public String[] array(int i) {
        return arrays[i];
    }

    /** The state at {@code p}, or {@code null} when no read box holds it. */
    public String get(Vec3 p) {
        for (int i = 0; i < boxes.size(); i++) {
            Box b = boxes.get(i);
            // Boxes not yet reached have no array and are skipped. The first read box holding p
            // wins.
            if (arrays[i] != null && b.contains(Box.of(p, p))) {
                return arrays[i][RegionCodec.index(b, p.x(), p.y(), p.z())];
            }
        }
        return null;
    }

    /** Every position whose state differs between two complete reads of the same boxes. */
    public static BlockDiff diff(RegionSnapshot before, RegionSnapshot after) {
        BlockDiff.Builder diff = new BlockDiff.Builder();
        for (int i = 0; i < before.boxes.size(); i++) {
            Box box = before.boxes.get(i);
            String[] was = before.arrays[i];
            String[] now = after.arrays[i];
            int sx = box.sizeX();
            int layer = sx * box.sizeZ();
            // Both snapshots must be complete over the same boxes. j splits as x = j % sx, y = j /
            // layer, z = j % layer / sx. With sx 4 and layer 12, j 17 is (1, 1, 1).
            for (int j = 0; j < was.length; j++) {
                if (!BlockDiff.same(was[j], now[j])) {
                    diff.change(box.min().add(j % sx, j / layer, j % layer / sx), was[j], now[j]);
                }
            }
        }
        return diff.build();
    }

    /**
     * Boxes that cover every input position without overlapping one another: any two that
     * intersect are replaced by the box around both, until none do.
     */
    public static List<Box> merge(List<Box> boxes) {
        List<Box> out = new ArrayList<>();
        for (Box box : boxes) {
            Box b = box;
            // Setting i to -1 makes the next pass start again at 0. out never holds two
            // intersecting boxes.
            for (int i = 0; i < out.size(); i++) {
                Box o = out.get(i);
                if (intersects(b, o)) {
                    // The grown box may now reach boxes already passed, so the scan restarts.
                    b = Box.of(Vec3.min(b.min(), o.min()), Vec3.max(b.max(), o.max()));
                    out.remove(i);
                    i = -1;
                }
            }
            out.add(b);
        }
        return out;
    }

    private static boolean intersects(Box a, Box b) {
        return a.min().x() <= b.max().x() && b.min().x() <= a.max().x()
            && a.min().y() <= b.max().y() && b.min().y() <= a.max().y()
            && a.min().z() <= b.max().z() && b.min().z() <= a.max().z();
    }

    /** The part of {@code box} within {@code minY..maxY}, or {@code null} when none is. */
    public static Box clipY(Box box, int minY, int maxY) {
        int lo = Math.max(box.min().y(), minY);
        int hi = Math.min(box.max().y(), maxY);
        // Tested before withY, which would sort an empty range back into a valid one.
        return lo > hi ? null : box.withY(lo, hi);
    }

    public static long volume(List<Box> boxes) {
        return boxes.stream().mapToLong(Box::volume).sum();
    }
}
