package me.velralor.minecraftaibuilder.common;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A single edit: the region it touches, an estimate of its volume, and how to split it into
 * parts that each fit a block budget.
 */
public sealed interface Op {

    long volume();

    Box bounds();

    /**
     * Split an op whose volume exceeds {@code budget} into sub-ops that each fit where possible.
     * Default: the op is kept whole.
     */
    default List<Op> split(long budget) {
        // Ops without an override, such as Sphere, Pyramid, Smooth, Tree and Light, stay one part
        // even over budget.
        return List.of(this);
    }

    /** The block patterns this op places. */
    default List<String> patterns() {
        return List.of();
    }

    /** The op's kind: its record name in lower case, such as "fill". */
    default String kind() {
        return getClass().getSimpleName().toLowerCase(Locale.ROOT);
    }

    /** The masks this op reads; empty for ops without one. */
    default List<String> masks() {
        return List.of();
    }

    // Fills the whole box with `pattern`.
    record Fill(Box box, String pattern) implements Op {
        public long volume() {
            return box.volume();
        }

        public Box bounds() {
            return box;
        }

        public List<Op> split(long budget) {
            return slabs(box, budget).stream().map(b -> (Op) new Fill(b, pattern)).toList();
        }

        public List<String> patterns() {
            return List.of(pattern);
        }
    }

    // Fill without its top and bottom caps — the walls of a room, leaving the interior hollow.
    record Walls(Box box, String pattern) implements Op {
        public long volume() {
            return box.volume();
        }

        public Box bounds() {
            return box;
        }

        public List<Op> split(long budget) {
            return slabs(box, budget).stream().map(b -> (Op) new Walls(b, pattern)).toList();
        }

        public List<String> patterns() {
            return List.of(pattern);
        }
    }

    // The hollow shell of the box; its volume counts the full box.
    record Outline(Box box, String pattern) implements Op {
        public long volume() {
            return box.volume();
        }

        public Box bounds() {
            return box;
        }

        public List<String> patterns() {
            return List.of(pattern);
        }

        public List<Op> split(long budget) {
            // Over budget, the shell becomes wall slabs plus the bottom and top layers. The ends
            // are covered twice: by the walls' box and by the caps.
            if (volume() <= budget) return List.of(this);
            var parts = new ArrayList<>(new Walls(box, pattern).split(budget));
            for (Box layer : new Box[] {
                    box.withY(box.min().y(), box.min().y()),
                    box.withY(box.max().y(), box.max().y())
            }) parts.addAll(new Fill(layer, pattern).split(budget));
            return parts;
        }
    }

    // ━━━ masked replace (only `from` cells change) ━━━
    record Replace(Box box, String from, String pattern) implements Op {
        public long volume() {
            return box.volume();
        }

        public Box bounds() {
            return box;
        }

        public List<Op> split(long budget) {
            return slabs(box, budget).stream().map(b -> (Op) new Replace(b, from, pattern)).toList();
        }

        public List<String> patterns() {
            return List.of(pattern);
        }

        public List<String> masks() {
            return List.of(from);
        }
    }

    // An x/z ellipse (`radiusX`,`radiusZ`) extruded `height` layers up from `base`; its volume
    // is an overestimate of `π⋅(rx + 1)⋅(rz + 1)⋅h`.
    record Cylinder(Vec3 base, String pattern, double radiusX, double radiusZ, int height, boolean hollow)
            implements Op {
        public long volume() {
            // height below 1 counts as one layer, here and in bounds and split.
            return (long) Math.ceil(Math.PI * (radiusX + 1) * (radiusZ + 1) * Math.max(1, height));
        }

        public Box bounds() {
            int rx = (int) Math.ceil(radiusX), rz = (int) Math.ceil(radiusZ);
            return Box.of(base.add(-rx, 0, -rz), base.add(rx, Math.max(1, height) - 1, rz));
        }

        public List<String> patterns() {
            return List.of(pattern);
        }

        public List<Op> split(long budget) {
            if (volume() <= budget) return List.of(this);
            // Cost of one layer, at least 1, so the division below is safe.
            long perLayer = Math.max(1, (long) Math.ceil(Math.PI * (radiusX + 1) * (radiusZ + 1)));
            // step is clamped to 1..height, so each part takes at least one layer even when one
            // layer exceeds the budget.
            int step = (int) Math.max(1, Math.min(Math.max(1, height), budget / perLayer));
            var parts = new ArrayList<Op>();
            for (int y = 0; y < Math.max(1, height); y += step) {
                // The last slice takes only the layers left over. Worked example: height 10 and
                // step 4 give slices of 4, 4 and 2.
                parts.add(new Cylinder(base.add(0, y, 0), pattern, radiusX, radiusZ, Math.min(step, Math.max(1, height) - y), hollow));
            }
            return parts;
        }
    }

    // An x/y/z ellipsoid (`radiusX`,`radiusY`,`radiusZ`) around `center`; its volume is an
    // overestimate of `4/3⋅π⋅(rx + 1)⋅(ry + 1)⋅(rz + 1)`.
    record Sphere(Vec3 center, String pattern, double radiusX, double radiusY, double radiusZ, boolean hollow)
            implements Op {
        public long volume() {
            return (long) Math.ceil((4.0 / 3.0) * Math.PI * (radiusX + 1) * (radiusY + 1) * (radiusZ + 1));
        }

        public Box bounds() {
            int rx = (int) Math.ceil(radiusX), ry = (int) Math.ceil(radiusY), rz = (int) Math.ceil(radiusZ);
            return Box.of(center.add(-rx, -ry, -rz), center.add(rx, ry, rz));
        }

        public List<String> patterns() {
            return List.of(pattern);
        }
    }

    // A square pyramid on `base`, reaching `size` cells out in every direction and `size` up.
    record Pyramid(Vec3 base, String pattern, int size, boolean hollow) implements Op {
        public long volume() {
            // About 4/3 * size³
            return (long) size * size * size * 4L / 3L + 1L;
        }

        public Box bounds() {
            return Box.of(base.add(-size, 0, -size), base.add(size, size, size));
        }

        public List<String> patterns() {
            return List.of(pattern);
        }
    }

    // A segment's bounding box padded by `thickness` each way; its volume is estimated as
    // `(len + 1) * (2t + 1)²`.
    record Line(Vec3 from, Vec3 to, String pattern, double thickness) implements Op {
        public long volume() {
            double len = Math.sqrt(sq(to.x() - from.x()) + sq(to.y() - from.y()) + sq(to.z() - from.z())) + 1.0;
            // At least 1 so a zero or negative thickness still counts one cell across.
            double t = Math.max(1, thickness * 2.0 + 1.0);
            return (long) Math.ceil(len * t * t);
        }

        public Box bounds() {
            int t = (int) Math.ceil(thickness);
            return Box.of(Vec3.min(from, to).add(-t, -t, -t), Vec3.max(from, to).add(t, t, t));
        }

        public List<String> patterns() {
            return List.of(pattern);
        }

        private static double sq(int v) {
            return (double) v * v;
        }
    }

    // An explicit list of blocks. Volume is the list size.
    // `split` cuts the list at `budget` boundaries.
    record Blocks(List<BlockAt> blocks) implements Op {
        public long volume() {
            return blocks.size();
        }

        public Box bounds() {
            // Throws on an empty list, so a Blocks op needs at least one block.
            var lo = blocks.get(0).pos();
            var hi = lo;
            for (var b : blocks) {
                lo = Vec3.min(lo, b.pos());
                hi = Vec3.max(hi, b.pos());
            }
            return Box.of(lo, hi);
        }

        public List<String> patterns() {
            Set<String> states = new LinkedHashSet<>();
            for (var b : blocks) states.add(b.state());
            return List.copyOf(states);
        }

        public List<Op> split(long budget) {
            // Clamped to 1..Integer.MAX_VALUE so a budget of zero or less still moves forward and
            // the int cast cannot overflow.
            int step = (int) Math.max(1, Math.min(Integer.MAX_VALUE, budget));
            var parts = new ArrayList<Op>();
            for (int i = 0; i < blocks.size(); i += step) {
                // The parts are subList views of the list and share its storage.
                parts.add(new Blocks(blocks.subList(i, Math.min(blocks.size(), i + step))));
            }
            return parts;
        }
    }

    // A blueprint pasted at `origin`, rotated by `rotation` degrees.
    // Volume is the blueprint's cell count.
    record Paste(Blueprint blueprint, Vec3 origin, int rotation) implements Op {
        public long volume() {
            return blueprint.cellCount();
        }

        public Box bounds() {
            // A quarter turn, 90 or 270 degrees including negative rotations, swaps the x and z
            // extents.
            boolean swap = Math.floorMod(rotation, 180) == 90;
            int sx = swap ? blueprint.sizeZ() : blueprint.sizeX();
            int sz = swap ? blueprint.sizeX() : blueprint.sizeZ();
            return Box.of(origin, origin.add(sx - 1, blueprint.sizeY() - 1, sz - 1));
        }

        public List<String> patterns() {
            return List.copyOf(new LinkedHashSet<>(blueprint.palette().values()));
        }

        public List<Op> split(long budget) {
            if (volume() > budget && blueprint.sizeY() > 1) {
                // split into slices of whole layers
                long perLayer = Math.max(1L, blueprint.cellCount() / blueprint.sizeY());
                int step = (int) Math.max(1, Math.min(blueprint.sizeY(), budget / perLayer));
                var parts = new ArrayList<Op>();
                for (int y = 0; y < blueprint.sizeY(); y += step) {
                    parts.add(new Paste(blueprint.slice(y, Math.min(blueprint.sizeY(), y + step)),
                            origin.add(0, y, 0), rotation));
                }
                return parts;
            }
            return List.of(this);
        }
    }

    // Smooths the box `iterations` times; its volume counts the full box.
    record Smooth(Box box, int iterations) implements Op {
        public long volume() {
            return box.volume();
        }

        public Box bounds() {
            return box;
        }
    }

    // A tree of `type` at `at`; volume and bounds are fixed estimates.
    record Tree(Vec3 at, String type) implements Op {
        public long volume() {
            return 500L;
        }

        public Box bounds() {
            return Box.of(at.add(-3, 0, -3), at.add(3, 10, 3));
        }
    }

    // ━━━ light ━━━
    // Lights of `block` placed across the box.
    record Light(Box box, String block) implements Op {
        public long volume() {
            return box.volume();
        }

        public Box bounds() {
            return box;
        }

        public List<String> patterns() {
            return List.of(block);
        }
    }

    // One block state at one position.
    record BlockAt(Vec3 pos, String state) {}

    // Cuts the box into slabs of whole layers, each within `budget` where a single layer fits.
    static List<Box> slabs(Box box, long budget) {
        long layer = (long) box.sizeX() * box.sizeZ();
        // One layer at least, even when a single layer exceeds the budget. Worked example: a 10x10
        // box and budget 250 give 2 layers per slab.
        int layersPerSlab = (int) Math.max(1, Math.min(box.sizeY(), budget / Math.max(1, layer)));
        var out = new ArrayList<Box>();
        for (int y = box.min().y(); y <= box.max().y(); y += layersPerSlab) {
            // The last slab is cut off at the box top.
            out.add(box.withY(y, Math.min(box.max().y(), y + layersPerSlab - 1)));
        }
        return out;
    }
}
