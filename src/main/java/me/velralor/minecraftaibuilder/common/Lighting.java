package me.velralor.minecraftaibuilder.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Picks light positions so that no cell of a region stays dark. */
public final class Lighting {

    /** The most lights a single placement may return. */
    public static final int MAX_LIGHTS = 5000;
    private static final int TILE = 16;

    private Lighting() {}

    /** Positions for lights of level {@code emit} that together leave no dark cell in {@code box}. */
    public static List<Vec3> place(Box box, String[] states, int emit) {
        return place(box, states, emit, box.max().y());
    }

    /**
     * As {@link #place(Box, String[], int)}, but only layers up to {@code topY} count as dark.
     */
    public static List<Vec3> place(Box box, String[] states, int emit, int topY) {
        // Levels outside 1..15 are refused, so reach(emit - 1) is never given a negative radius.
        if (emit < 1 || emit > 15) throw new IllegalArgumentException("emit must be 1..15: " + emit);
        // Clamped to 0..sizeY: a topY below the box leaves no dark layer, and one above it counts
        // every layer.
        int layers = Math.max(0, Math.min(box.sizeY(), topY - box.min().y() + 1));
        return new Run(new RegionLint.Grid(box, states), emit, layers).place();
    }

    /** The number of cells within Manhattan distance {@code r} of a cell, itself included. */
    private static long reach(int r) {
        // Worked example: r = 1 gives 3 * 7 / 3 = 7, the cell and its six face neighbours; r = 0
        // gives 1. The product is always a multiple of 3, so the division is exact.
        return (long) (2 * r + 1) * (2L * r * r + 2L * r + 3) / 3;
    }

    private static EditException tooMany() {
        return new EditException("the region needs too many lights (more than " + MAX_LIGHTS
                + "); use a smaller region");
    }

    /** A mutable cluster: its cell count and coordinate sums, so its centroid needs no rescan. */
    private static final class Cluster {
        long count;
        long sumX;
        long sumZ;
    }

    /**
     * One placement run over the grid. Dark cells are grouped into four-neighbour clusters
     * within a layer, and each light goes at the dark cell nearest its cluster's centroid.
     */
    private static final class Run {
        final RegionLint.Grid g;
        final int emit, sx, sz, layer, tilesX, tilesZ;
        final int[] light;
        final boolean[] dark;
        final int[] comp;
        final int[] tileDark;
        final int[] queue, mark;
        final Map<Integer, Cluster> clusters = new HashMap<>();
        int remaining, lastId, epoch;

        Run(RegionLint.Grid g, int emit, int layers) {
            this.g = g;
            this.emit = emit;
            sx = g.sx;
            sz = g.sz;
            layer = sx * sz;
            tilesX = (sx + TILE - 1) / TILE;
            tilesZ = (sz + TILE - 1) / TILE;
            light = RegionLint.light(g);
            dark = RegionLint.darkMask(g, light);
            // Layers above the given top never count as dark.
            Arrays.fill(dark, Math.min(g.n, layers * layer), g.n, false);
            comp = new int[g.n];
            tileDark = new int[g.sy * tilesX * tilesZ];
            queue = new int[g.n];
            mark = new int[g.n];
            for (int i = 0; i < g.n; i++) {
                if (dark[i]) {
                    remaining++;
                    tileDark[tile(i)]++;
                }
            }
        }

        int tile(int i) {
            int p = i % layer;
            // Tiles are ordered layer, then tile row in z, then tile column in x, which matches
            // the tileDark index used in nearest.
            return ((i / layer * tilesZ + p / sx / TILE) * tilesX + p % sx / TILE);
        }

        List<Vec3> place() {
            // Each light clears at most reach(emit - 1) cells, so a larger dark count needs
            // more than MAX_LIGHTS lights.
            if (remaining > MAX_LIGHTS * reach(emit - 1)) throw tooMany();
            List<Vec3> out = new ArrayList<>();
            int next = 0;
            while (remaining > 0) {
                if (out.size() == MAX_LIGHTS) throw tooMany();
                while (!dark[next]) next++;
                Cluster c = clusters.get(comp[next]);
                // A cluster is built lazily the first time its cell is reached, and later kept up
                // to date by light and split.
                if (c == null) c = flood(next);
                // The centroid is a plain average, so it may fall outside the cluster; nearest
                // limits the search to cells with this id.
                int best = nearest(comp[next], next / layer,
                        (double) c.sumX / c.count, (double) c.sumZ / c.count);
                out.add(g.pos(best));
                light(best);
            }
            return out;
        }

        /** The dark cells four-connected to {@code start} in its layer, under a fresh id. */
        Cluster flood(int start) {
            int id = ++lastId;
            Cluster c = new Cluster();
            int h = 0, t = 0;
            queue[t++] = start;
            comp[start] = id;
            while (h < t) {
                int i = queue[h++];
                int p = i % layer, x = p % sx, z = p / sx;
                c.count++;
                c.sumX += x;
                c.sumZ += z;
                // Only x and z neighbours join a cluster, so clusters never cross layers.
                if (x > 0 && dark[i - 1] && comp[i - 1] != id) { comp[i - 1] = id; queue[t++] = i - 1; }
                if (x < sx - 1 && dark[i + 1] && comp[i + 1] != id) { comp[i + 1] = id; queue[t++] = i + 1; }
                if (z > 0 && dark[i - sx] && comp[i - sx] != id) { comp[i - sx] = id; queue[t++] = i - sx; }
                if (z < sz - 1 && dark[i + sx] && comp[i + sx] != id) { comp[i + sx] = id; queue[t++] = i + sx; }
            }
            clusters.put(id, c);
            return c;
        }

        /**
         * The dark cell of cluster {@code id} on layer {@code y} nearest the centroid
         * {@code (cx, cz)}, ties to the lower index. Rings of tiles expand out until a ring
         * proves nothing farther can beat the best: a ring-{@code k} tile lies at least
         * {@code (k - 1) * 16} from the centroid's own tile.
         */
        int nearest(int id, int y, double cx, double cz) {
            // Tile (tx0, tz0) holds the centroid. rings is the largest ring that still touches the
            // grid, so the loop always ends.
            int tx0 = (int) cx / TILE, tz0 = (int) cz / TILE, best = Integer.MAX_VALUE;
            double bestDist = Double.MAX_VALUE;
            int rings = Math.max(Math.max(tx0, tilesX - 1 - tx0), Math.max(tz0, tilesZ - 1 - tz0));
            for (int r = 0; r <= rings; r++) {
                // With ring r, every tile lies at least (r - 1) * 16 cells from the centroid's
                // tile in x or z. The check uses squared distance to match bestDist.
                double gap = Math.max(0, r - 1) * (double) TILE;
                if (r > 0 && gap * gap >= bestDist) break;
                for (int tz = tz0 - r; tz <= tz0 + r; tz++) {
                    if (tz < 0 || tz >= tilesZ) continue;
                    boolean edge = tz == tz0 - r || tz == tz0 + r;
                    // Inner rows visit only the two end columns, tx0 - r and tx0 + r. For r = 0
                    // the step is 0 and the edge flag keeps it at 1, so the loop still ends.
                    for (int tx = tx0 - r; tx <= tx0 + r; tx += edge ? 1 : 2 * r) {
                        // Tiles with no dark cell on this layer are skipped without a scan.
                        if (tx < 0 || tx >= tilesX || tileDark[(y * tilesZ + tz) * tilesX + tx] == 0) continue;
                        for (int z = tz * TILE; z < Math.min(sz, tz * TILE + TILE); z++) {
                            for (int x = tx * TILE; x < Math.min(sx, tx * TILE + TILE); x++) {
                                int i = y * layer + z * sx + x;
                                if (!dark[i] || comp[i] != id) continue;
                                double dx = x - cx, dz = z - cz, dist = dx * dx + dz * dz;
                                if (dist < bestDist || (dist == bestDist && i < best)) {
                                    bestDist = dist;
                                    best = i;
                                }
                            }
                        }
                    }
                }
            }
            return best;
        }

        /** Place the light at {@code at} and flood its light, then repair the components. */
        void light(int at) {
            // Taking the max keeps a brighter level already stored in the cell.
            light[at] = Math.max(light[at], emit);
            int h = 0, t = 0;
            queue[t++] = at;
            List<Integer> cleared = new ArrayList<>();
            while (h < t) {
                // Light falls by one per step, and spread only enqueues a cell when it raises that
                // cell's level, so each cell is enqueued at most emit times per call.
                int i = queue[h++], l = light[i];
                if (dark[i]) {
                    dark[i] = false;
                    remaining--;
                    tileDark[tile(i)]--;
                    cleared.add(i);
                }
                if (l <= 1) continue; // a cell at 1 already lights no neighbour
                int p = i % layer, x = p % sx, z = p / sx, y = i / layer;
                if (x > 0) t = spread(t, i - 1, l - 1);
                if (x < sx - 1) t = spread(t, i + 1, l - 1);
                if (z > 0) t = spread(t, i - sx, l - 1);
                if (z < sz - 1) t = spread(t, i + sx, l - 1);
                // Light spreads up and down as well, but clusters are per layer, so one light can
                // clear cells in several layers' clusters.
                if (y > 0) t = spread(t, i - layer, l - 1);
                if (y < g.sy - 1) t = spread(t, i + layer, l - 1);
            }
            // Take the cleared cells out of their clusters, then split the clusters that lost cells.
            Map<Integer, List<Integer>> byCluster = new HashMap<>();
            for (int i : cleared) {
                Cluster c = clusters.get(comp[i]);
                // Cells on clusters not yet flooded have no entry and are skipped; flood later
                // sees them as already lit.
                if (c == null) continue;
                int p = i % layer;
                c.count--;
                c.sumX -= p % sx;
                c.sumZ -= p / sx;
                byCluster.computeIfAbsent(comp[i], k -> new ArrayList<>()).add(i);
            }
            for (var e : byCluster.entrySet()) {
                // Emptied clusters are dropped. Others may have split in two and get checked.
                if (clusters.get(e.getKey()).count == 0) clusters.remove(e.getKey());
                else split(e.getKey(), e.getValue());
            }
        }

        int spread(int t, int j, int level) {
            // Opaque cells neither take light nor pass it on.
            if (light[j] >= level || g.cells[j].opaque()) return t;
            light[j] = level;
            queue[t] = j;
            return t + 1;
        }

        /**
         * Checks whether cluster {@code id} fell apart after losing the {@code removed} cells,
         * growing groups from their dark neighbours until they merge or run out, and gives every
         * piece but one a fresh id.
         */
        void split(int id, List<Integer> removed) {
            // epoch makes mark values unique per call, so marks need no reset between calls.
            epoch++;
            List<Integer> seeds = new ArrayList<>();
            for (int i : removed) {
                int p = i % layer, x = p % sx, z = p / sx;
                if (x > 0) seed(seeds, id, i - 1);
                if (x < sx - 1) seed(seeds, id, i + 1);
                if (z > 0) seed(seeds, id, i - sx);
                if (z < sz - 1) seed(seeds, id, i + sx);
            }
            int k = seeds.size();
            // Zero or one neighbouring seed cannot split the cluster.
            if (k <= 1) return;
            int[] parent = new int[k], pending = new int[k];
            Arrays.fill(pending, 1);
            for (int s = 0; s < k; s++) parent[s] = s;
            int h = 0, t = 0;
            for (int s = 0; s < k; s++) queue[t++] = seeds.get(s);
            int base = epoch;
            // Each seed starts its own group. mark minus base gives the group's union-find index;
            // marks below base are unvisited.
            for (int s = 0; s < k; s++) mark[seeds.get(s)] = base + s;
            epoch += k;
            int roots = k, active = k; // union-find roots; groups still growing
            // The search stops as soon as all groups have merged, or at most one group can still
            // grow. That group then holds every unvisited cell.
            while (roots > 1 && active > 1 && h < t) {
                int i = queue[h++], r = find(parent, mark[i] - base);
                int p = i % layer, x = p % sx, z = p / sx;
                for (int d = 0; d < 4; d++) {
                    int j = d == 0 ? (x > 0 ? i - 1 : -1)
                            : d == 1 ? (x < sx - 1 ? i + 1 : -1)
                            : d == 2 ? (z > 0 ? i - sx : -1)
                            : (z < sz - 1 ? i + sx : -1);
                    if (j < 0 || !dark[j] || comp[j] != id) continue;
                    r = find(parent, r);
                    if (mark[j] < base) {
                        mark[j] = base + r;
                        queue[t++] = j;
                        pending[r]++;
                    } else {
                        int r2 = find(parent, mark[j] - base);
                        if (r2 == r) continue;
                        // Merging two growing groups leaves one growing group fewer.
                        if (pending[r] > 0 && pending[r2] > 0) active--;
                        parent[r2] = r;
                        pending[r] += pending[r2];
                        roots--;
                    }
                }
                r = find(parent, r);
                // pending counts a group's queued but unexpanded cells. When it reaches zero the
                // group is complete and is a separate piece.
                if (--pending[r] == 0) active--;
            }
            if (roots == 1) return; // still one piece
            // Every piece but the surviving one gets a fresh id, big or small.
            int keep = -1;
            // The kept piece is the root still growing, if there is one. It keeps the old id, and
            // the others, fully explored, are relabelled.
            for (int s = 0; s < k; s++) if (parent[s] == s && pending[s] > 0) keep = s;
            Cluster whole = clusters.get(id);
            Map<Integer, Integer> newIds = new HashMap<>();
            for (int q = 0; q < t; q++) {
                int i = queue[q], r = find(parent, mark[i] - base);
                if (r == keep) continue;
                int nid = newIds.computeIfAbsent(r, key -> ++lastId);
                Cluster piece = clusters.computeIfAbsent(nid, key -> new Cluster());
                int p = i % layer;
                comp[i] = nid;
                piece.count++;
                piece.sumX += p % sx;
                piece.sumZ += p / sx;
                whole.count--;
                whole.sumX -= p % sx;
                whole.sumZ -= p / sx;
            }
            if (whole.count == 0) clusters.remove(id);
        }

        void seed(List<Integer> seeds, int id, int j) {
            if (dark[j] && comp[j] == id && mark[j] != epoch) {
                mark[j] = epoch;
                seeds.add(j);
            }
        }

        static int find(int[] parent, int s) {
            while (parent[s] != s) {
                // Path halving keeps the trees shallow.
                parent[s] = parent[parent[s]];
                s = parent[s];
            }
            return s;
        }
    }
}
