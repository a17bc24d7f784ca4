package me.velralor.minecraftaibuilder.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cheap checks over a region's states for things that break or misbehave once built, and the
 * block-light model {@link Lighting} places lights against.
 *
 * <p>Each check only judges neighbours inside the region, so a block on the region's edge whose
 * support lies outside it is never reported.
 */
public final class RegionLint {

    /** The check names, in the order issues are reported. */
    public static final List<String> KINDS = List.of("falling", "no_floor", "no_wall", "lone_half", "dark");

    /**
     * Keys must match KINDS, since check() takes each issue's hint from here by kind.
     */
    private static final Map<String, String> HINTS = Map.of(
        "falling", "sand, gravel, concrete powder and anvils over air fall once updated; put a block under them",
        "no_floor", "these blocks need a block below them (torches, plants, carpets, doors, rails, ...)",
        "no_wall", "wall torches, ladders, wall signs and wall banners need the block behind them,"
            + " opposite their facing",
        "lone_half", "doors, beds and tall plants need their other half (door/plant half, bed part)",
        "dark", "floor cells with no block light, where monsters spawn (light 7 or less before 1.13);"
            + " the light op places lights there");

    /** Before 1.13, monsters spawn up to this block light. */
    private static final int LEGACY_SPAWN_LIGHT = 7;

    public record Issue(String kind, int count, List<Vec3> at, String hint) {}

    private RegionLint() {}

    /**
     * Runs the checks named in {@code only} (all when {@code null}), giving each kind found its
     * total count and up to {@code limit} positions. Kinds with nothing found are left out.
     */
    public static List<Issue> check(Box box, String[] states, Set<String> only, boolean legacy, int limit) {
        Grid g = new Grid(box, states);
        Map<String, List<Vec3>> at = new HashMap<>();
        Map<String, Integer> count = new HashMap<>();
        // Light is only computed when "dark" is wanted; otherwise an all-false mask of the same
        // size keeps the indexing below uniform.
        boolean[] dark = only == null || only.contains("dark")
                ? mask(g, light(g), legacy ? LEGACY_SPAWN_LIGHT : 0) : new boolean[g.n];
        int layer = g.sx * g.sz;
        for (int i = 0; i < g.n; i++) {
            Cell c = g.cells[i];
            // The cell one layer lower is directly below. Bottom-layer cells have nothing below
            // inside the region, so they never fall or lack a floor.
            boolean overAir = i >= layer && g.cells[i - layer].air;
            // The order must match KINDS, since k picks the kind name.
            boolean[] hit = {
                overAir && c.falls,
                overAir && c.needsFloor,
                c.onWall && detached(g, i),
                c.paired && loneHalf(g, i),
                dark[i]};
            for (int k = 0; k < hit.length; k++) {
                String kind = KINDS.get(k);
                // Every check runs for every cell, so the only filter is applied here.
                if (hit[k] && (only == null || only.contains(kind))) {
                    count.merge(kind, 1, Integer::sum);
                    List<Vec3> list = at.computeIfAbsent(kind, key -> new ArrayList<>());
                    // The count keeps growing past the limit; only the list of positions is
                    // capped. A limit of 0 still reports counts, with empty lists.
                    if (list.size() < limit) {
                        list.add(g.pos(i));
                    }
                }
            }
        }
        List<Issue> out = new ArrayList<>();
        // Walking KINDS gives a fixed report order whatever the HashMap order.
        for (String kind : KINDS) {
            if (count.containsKey(kind)) {
                out.add(new Issue(kind, count.get(kind), at.get(kind), HINTS.get(kind)));
            }
        }
        return out;
    }

    private static boolean detached(Grid g, int i) {
        Vec3 f = BlockTraits.facing(g.states[i]);
        // The support lies opposite the facing. A support outside the region gives -1, which is
        // never reported.
        int j = g.index(g.pos(i).add(-f.x(), -f.y(), -f.z()));
        return j >= 0 && g.cells[j].air;
    }

    /** A door, bed or tall plant whose partner cell, inside the region, holds something else. */
    private static boolean loneHalf(Grid g, int i) {
        Op.BlockAt partner = Halves.partner(new Op.BlockAt(g.pos(i), g.states[i]));
        int j = g.index(partner.pos());
        // A partner outside the region is given the benefit of the doubt.
        if (j < 0) {
            return false;
        }
        String there = g.states[j];
        // A different block type in the partner cell is a lone half whatever its properties.
        if (!RegionCodec.stripProperties(partner.state()).equals(RegionCodec.stripProperties(there))) {
            return true;
        }
        Map<String, String> want = BlockState.parse(partner.state()).props();
        Map<String, String> have = BlockState.parse(there).props();
        // Only the half or part tells the partner apart; a read that lacks it is given the benefit.
        for (String key : List.of("half", "part")) {
            if (have.containsKey(key) && !have.get(key).equals(want.get(key))) {
                return true;
            }
        }
        return false;
    }

    /** What the checks and the light model need of a state; one shared instance per distinct state. */
    static final class Cell {
        final boolean air;
        final boolean opaque;
        final int emit;
        final boolean falls, needsFloor, onWall, paired;

        Cell(String state) {
            air = RegionCodec.isAir(state);
            opaque = BlockTraits.opaque(state);
            emit = BlockTraits.light(state);
            falls = BlockTraits.gravity(RegionCodec.stripProperties(state));
            needsFloor = BlockTraits.needsFloor(state);
            onWall = BlockTraits.wallAttached(state);
            paired = Halves.partner(new Op.BlockAt(new Vec3(0, 0, 0), state)) != null;
        }

        boolean opaque() {
            return opaque;
        }
    }

    /** A region's cells in {@link RegionCodec} order. */
    static final class Grid {
        final Box box;
        final String[] states;
        final int sx, sy, sz, n;
        final Cell[] cells;

        Grid(Box box, String[] states) {
            this.box = box;
            this.states = states;
            sx = box.sizeX();
            sy = box.sizeY();
            sz = box.sizeZ();
            n = sx * sy * sz;
            cells = new Cell[n];
            Map<String, Cell> shared = new HashMap<>();
            for (int i = 0; i < n; i++) {
                // Null reads as air. One Cell is shared per distinct state, so traits are worked
                // out once per state, not once per cell.
                cells[i] = shared.computeIfAbsent(states[i] == null ? "air" : states[i], Cell::new);
            }
        }

        /** The world position of cell {@code i}. */
        Vec3 pos(int i) {
            // x runs fastest, then z, then y. With sx=4 and sz=3, i=17 gives x=1, y=17/12=1,
            // z=17/4%3=1.
            return box.min().add(i % sx, i / (sx * sz), i / sx % sz);
        }

        /** The cell at world position {@code p}, or -1 outside the grid. */
        int index(Vec3 p) {
            return box.contains(Box.of(p, p)) ? RegionCodec.index(box, p.x(), p.y(), p.z()) : -1;
        }
    }

    /**
     * Block light per cell, 0..15: each emitter's level spreads to face neighbours, one less per
     * step. Opaque cells neither take light nor pass it on, though an opaque emitter lights its
     * neighbours. Same rules as the incremental flood in {@link Lighting}.
     */
    static int[] light(Grid g) {
        int[] light = new int[g.n];
        // Cells queued per level, brightest first, so every cell is settled at its final level.
        int[][] queue = new int[16][16];
        int[] size = new int[16];
        for (int i = 0; i < g.n; i++) {
            int e = g.cells[i].emit;
            if (e > 0) {
                light[i] = e;
                size[e] = push(queue, size[e], e, i);
            }
        }
        int layer = g.sx * g.sz;
        // The loop stops above 1, since light 1 would pass on 0.
        for (int l = 15; l > 1; l--) {
            for (int k = 0; k < size[l]; k++) {
                int i = queue[l][k];
                // A cell raised above the level it was queued at (such as an emitter lit brighter
                // by a neighbour) leaves a stale entry here, which is skipped.
                if (light[i] != l) {
                    continue;
                }
                int p = i % layer, x = p % g.sx, z = p / g.sx, y = i / layer;
                int[] next = {x > 0 ? i - 1 : -1, x < g.sx - 1 ? i + 1 : -1, z > 0 ? i - g.sx : -1,
                    z < g.sz - 1 ? i + g.sx : -1, y > 0 ? i - layer : -1, y < g.sy - 1 ? i + layer : -1};
                for (int j : next) {
                    // Opaque cells never take light. An opaque emitter was seeded directly, so it
                    // still spreads.
                    if (j >= 0 && light[j] < l - 1 && !g.cells[j].opaque()) {
                        light[j] = l - 1;
                        size[l - 1] = push(queue, size[l - 1], l - 1, j);
                    }
                }
            }
        }
        return light;
    }

    private static int push(int[][] queue, int size, int level, int i) {
        if (size == queue[level].length) {
            queue[level] = Arrays.copyOf(queue[level], size * 2);
        }
        queue[level][size] = i;
        return size + 1;
    }

    /**
     * Dark floor cells: air with light 0 standing on an opaque block, where monsters spawn and a
     * torch could go. The bottom layer has no floor inside the grid, so it is never dark.
     */
    static boolean[] darkMask(Grid g, int[] light) {
        return mask(g, light, 0);
    }

    private static boolean[] mask(Grid g, int[] light, int max) {
        boolean[] dark = new boolean[g.n];
        int layer = g.sx * g.sz;
        // The loop starts one layer up, since the bottom layer has no floor inside the grid.
        for (int i = layer; i < g.n; i++) {
            // A cell counts when it is air, at most max bright, and over an opaque block.
            dark[i] = light[i] <= max && g.cells[i].air && g.cells[i - layer].opaque();
        }
        return dark;
    }
}
