package me.velralor.minecraftaibuilder.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Approximate block shapes for rendering, as block-local boxes
 * {@code {minX, minY, minZ, maxX, maxY, maxZ}} in 0..1 (+x east, +y up, +z south).
 */
public final class BlockShape {

    private static final double[] CUBE = {0, 0, 0, 1, 1, 1};
    private static final String[] SIDES = {"north", "south", "east", "west"};
    private static final Vec3[] SIDE_DIRS = {new Vec3(0, 0, -1), new Vec3(0, 0, 1), new Vec3(1, 0, 0), new Vec3(-1, 0, 0)};
    private static final Map<String, List<double[]>> CACHE = new ConcurrentHashMap<>();

    private BlockShape() {}

    /** Whether the block fills its cell; a slab only as a double slab. */
    public static boolean isFullCube(String state) {
        return BlockTraits.fullCubeState(state);
    }

    /** The boxes the block is drawn as; a full cube is the unit cube. */
    public static List<double[]> boxes(String state) {
        // Null gets a full cube without touching the cache, since the map cannot hold a null key.
        if (state == null) {
            return List.of(CUBE);
        }
        // The cache is keyed by the full state and keeps every distinct state asked for.
        return CACHE.computeIfAbsent(state, BlockShape::shape);
    }

    private static List<double[]> shape(String state) {
        if (isFullCube(state)) {
            return List.of(CUBE);
        }
        String type = RegionCodec.stripProperties(state);
        // Only a state with '[' is parsed, so a bare name never reaches the parser.
        Map<String, String> props = state.indexOf('[') < 0 ? Map.of() : BlockState.parse(state).props();
        // Stairs and trapdoors name the half with "half" and slabs with "type"; either "top" moves
        // the shape to the upper half.
        boolean top = "top".equals(props.get("half")) || "top".equals(props.get("type"));
        Vec3 facing = BlockTraits.facing(state);
        List<double[]> out = new ArrayList<>();
        if (type.endsWith("_slab")) {
            // A double slab never reaches here; isFullCube already returned the whole cube for it.
            out.add(top ? new double[] {0, .5, 0, 1, 1, 1} : new double[] {0, 0, 0, 1, .5, 1});
        } else if (type.endsWith("_stairs")) {
            // A stair's facing is the side it rises towards; the step sits on that half.
            out.add(top ? new double[] {0, .5, 0, 1, 1, 1} : new double[] {0, 0, 0, 1, .5, 1});
            // side() gives a full-height half cell; its y range is then cut to the half the base
            // leaves empty. Facing north on the bottom half gives {0, .5, 0, 1, 1, .5}.
            double[] step = side(facing, .5);
            step[1] = top ? 0 : .5;
            step[4] = top ? .5 : 1;
            out.add(step);
        } else if (type.endsWith("trapdoor")) {
            out.add(top ? new double[] {0, 13 / 16.0, 0, 1, 1, 1} : new double[] {0, 0, 0, 1, 3 / 16.0, 1});
        } else if (type.endsWith("_door")) {
            // A closed door lies against the side opposite its facing.
            out.add(side(new Vec3(-facing.x(), 0, -facing.z()), 3 / 16.0));
        } else if (BlockTraits.wallAttached(state)) {
            out.add(side(new Vec3(-facing.x(), 0, -facing.z()), 2 / 16.0));
        } else if (type.endsWith("carpet") || type.endsWith("pressure_plate") || type.endsWith("rail")
                || type.equals("redstone_wire") || type.equals("lily_pad")) {
            out.add(new double[] {0, 0, 0, 1, 1 / 16.0, 1});
        } else if (type.equals("snow")) {
            // Each layer is 1/8 of a block, so layers=4 gives a height of .5. A layers value that
            // is not a number throws.
            out.add(new double[] {0, 0, 0, 1, Integer.parseInt(props.getOrDefault("layers", "1")) / 8.0, 1});
        } else if (type.endsWith("fence") || type.endsWith("_wall") || type.endsWith("pane") || type.endsWith("bars")) {
            // A post with an arm towards each connected side.
            double w = type.endsWith("_wall") ? 4 / 16.0 : type.endsWith("fence") ? 2 / 16.0 : 1 / 16.0;
            out.add(arm(null, w));
            for (int i = 0; i < SIDES.length; i++) {
                String v = props.getOrDefault(SIDES[i], "false");
                // Covers both boolean and named connection values: only "false" and "none" count
                // as unconnected.
                if (!v.equals("false") && !v.equals("none")) {
                    out.add(arm(SIDE_DIRS[i], w * .75));
                }
            }
        } else if (type.endsWith("_bed")) {
            out.add(new double[] {0, 0, 0, 1, 9 / 16.0, 1});
        } else if (type.endsWith("torch") || type.endsWith("rod") || type.endsWith("candle")) {
            out.add(new double[] {7 / 16.0, 0, 7 / 16.0, 9 / 16.0, 10 / 16.0, 9 / 16.0});
        } else if (type.endsWith("lantern")) {
            out.add(new double[] {5 / 16.0, 0, 5 / 16.0, 11 / 16.0, 9 / 16.0, 11 / 16.0});
        } else if (type.equals("water") || type.equals("lava")) {
            out.add(new double[] {0, 0, 0, 1, 14 / 16.0, 1});
        } else if (BlockTraits.needsFloor(state)) {
            // Plants, crops and the other small things that stand on a floor.
            out.add(new double[] {.25, 0, .25, .75, .8, .75});
        } else {
            // Any other block that is not a full cube is drawn slightly inset so it still shows as
            // a block.
            out.add(new double[] {1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 15 / 16.0, 15 / 16.0});
        }
        return out;
    }

    /** The slice of thickness {@code t} on the cell's {@code dir} side. */
    private static double[] side(Vec3 dir, double t) {
        // Example: east with t = .25 gives {.75, 0, 0, 1, 1, 1}. A zero direction gives the whole
        // cell.
        return new double[] {
            dir.x() > 0 ? 1 - t : 0, 0, dir.z() > 0 ? 1 - t : 0,
            dir.x() < 0 ? t : 1, 1, dir.z() < 0 ? t : 1};
    }

    /** A centred post of half-width {@code w}, reaching the cell edge towards {@code dir} when given. */
    private static double[] arm(Vec3 dir, double w) {
        // A lone post spans the full height; an arm stops at 14/16.
        double[] b = {.5 - w, 0, .5 - w, .5 + w, dir == null ? 1 : 14 / 16.0, .5 + w};
        if (dir != null) {
            if (dir.x() > 0) b[3] = 1;
            if (dir.x() < 0) b[0] = 0;
            if (dir.z() > 0) b[5] = 1;
            if (dir.z() < 0) b[2] = 0;
        }
        return b;
    }
}
