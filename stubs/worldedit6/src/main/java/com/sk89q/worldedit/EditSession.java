// Stand-in for WorldEdit 6's EditSession: the shapes, drawn block by block. It writes only through its
// world's setBlock and reads only through getBlock, so a proxy in front of the world sees every change.
package com.sk89q.worldedit;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.event.extent.EditSessionEvent;
import com.sk89q.worldedit.extent.inventory.BlockBag;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.patterns.Pattern;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.util.eventbus.EventBus;
import com.sk89q.worldedit.world.World;

public class EditSession {
    private final World world;
    private final int maxBlocks;
    /** What each changed position held before this session first touched it, for undo. */
    private final Map<Vector, BaseBlock> before = new LinkedHashMap<>();

    EditSession(World world, int maxBlocks) {
        this.world = world;
        this.maxBlocks = maxBlocks;
    }

    // The full form, with no listeners or block bag to honour here.
    @SuppressWarnings("unused")
    private EditSession(EventBus bus, World world, int maxBlocks, BlockBag bag, EditSessionEvent event) {
        this(world, maxBlocks);
    }

    public World getWorld() {
        return world;
    }

    /** Writes go straight to the world, so there is nothing to queue. */
    public void enableQueue() {
    }

    public void flushQueue() {
    }

    /** Positions changed so far. */
    public int getBlockChangeCount() {
        return before.size();
    }

    public BaseBlock getBlock(Vector position) {
        return world.getBlock(position);
    }

    /** False where the world cannot hold a block (above or below its height). */
    public boolean setBlock(Vector position, BaseBlock block) throws MaxChangedBlocksException {
        Vector p = new Vector(position.getBlockX(), position.getBlockY(), position.getBlockZ());
        if (p.getBlockY() < 0 || p.getBlockY() > world.getMaxY()) return false;
        if (!before.containsKey(p)) {
            if (maxBlocks >= 0 && before.size() >= maxBlocks) throw new MaxChangedBlocksException(maxBlocks);
            before.put(p, world.getBlock(p));
        }
        return world.setBlock(p, block);
    }

    /** Puts back what this session changed, through {@code into} so that the undo can itself be undone. */
    void undo(EditSession into) throws MaxChangedBlocksException {
        for (Map.Entry<Vector, BaseBlock> e : before.entrySet()) into.setBlock(e.getKey(), e.getValue());
    }

    public int setBlocks(Region region, Pattern pattern) throws MaxChangedBlocksException {
        return box(region, pattern, p -> true);
    }

    public int makeWalls(Region region, Pattern pattern) throws MaxChangedBlocksException {
        Vector min = region.getMinimumPoint();
        Vector max = region.getMaximumPoint();
        return box(region, pattern, p -> p.getBlockX() == min.getBlockX() || p.getBlockX() == max.getBlockX()
                || p.getBlockZ() == min.getBlockZ() || p.getBlockZ() == max.getBlockZ());
    }

    public int makeCuboidFaces(Region region, Pattern pattern) throws MaxChangedBlocksException {
        Vector min = region.getMinimumPoint();
        Vector max = region.getMaximumPoint();
        return box(region, pattern, p -> p.getBlockX() == min.getBlockX() || p.getBlockX() == max.getBlockX()
                || p.getBlockY() == min.getBlockY() || p.getBlockY() == max.getBlockY()
                || p.getBlockZ() == min.getBlockZ() || p.getBlockZ() == max.getBlockZ());
    }

    /** Only positions the mask accepts, as it reads them when their turn comes. */
    public int replaceBlocks(Region region, Mask mask, Pattern pattern) throws MaxChangedBlocksException {
        return box(region, pattern, mask::test);
    }

    private int box(Region region, Pattern pattern, Predicate<Vector> where) throws MaxChangedBlocksException {
        Vector min = region.getMinimumPoint();
        Vector max = region.getMaximumPoint();
        int changed = 0;
        for (int y = min.getBlockY(); y <= max.getBlockY(); y++) {
            for (int z = min.getBlockZ(); z <= max.getBlockZ(); z++) {
                for (int x = min.getBlockX(); x <= max.getBlockX(); x++) {
                    Vector p = new Vector(x, y, z);
                    if (where.test(p) && setBlock(p, pattern.next(p))) changed++;
                }
            }
        }
        return changed;
    }

    /** Layers from the base up; hollow keeps the ring of each layer that borders the outside. */
    public int makeCylinder(Vector base, Pattern pattern, double radiusX, double radiusZ, int height, boolean filled)
            throws MaxChangedBlocksException {
        double rx = radiusX + 0.5;
        double rz = radiusZ + 0.5;
        Predicate<int[]> in = d -> sq(d[0] / rx) + sq(d[1] / rz) <= 1;
        Set<Vector> cells = new LinkedHashSet<>();
        for (int y = 0; y < height; y++) {
            for (int dx = -(int) rx; dx <= (int) rx; dx++) {
                for (int dz = -(int) rz; dz <= (int) rz; dz++) {
                    if (!in.test(new int[] {dx, dz})) continue;
                    if (filled || !in.test(new int[] {dx + 1, dz}) || !in.test(new int[] {dx - 1, dz})
                            || !in.test(new int[] {dx, dz + 1}) || !in.test(new int[] {dx, dz - 1})) {
                        cells.add(base.add(dx, y, dz));
                    }
                }
            }
        }
        return place(cells, pattern);
    }

    /** Positions outside the world's height are skipped, clipping the ball. */
    public int makeSphere(Vector center, Pattern pattern, double radiusX, double radiusY, double radiusZ, boolean filled)
            throws MaxChangedBlocksException {
        double rx = radiusX + 0.5;
        double ry = radiusY + 0.5;
        double rz = radiusZ + 0.5;
        Predicate<int[]> in = d -> sq(d[0] / rx) + sq(d[1] / ry) + sq(d[2] / rz) <= 1;
        Set<Vector> cells = new LinkedHashSet<>();
        for (int dx = -(int) rx; dx <= (int) rx; dx++) {
            for (int dy = -(int) ry; dy <= (int) ry; dy++) {
                for (int dz = -(int) rz; dz <= (int) rz; dz++) {
                    if (!in.test(new int[] {dx, dy, dz})) continue;
                    if (filled || !in.test(new int[] {dx + 1, dy, dz}) || !in.test(new int[] {dx - 1, dy, dz})
                            || !in.test(new int[] {dx, dy + 1, dz}) || !in.test(new int[] {dx, dy - 1, dz})
                            || !in.test(new int[] {dx, dy, dz + 1}) || !in.test(new int[] {dx, dy, dz - 1})) {
                        cells.add(center.add(dx, dy, dz));
                    }
                }
            }
        }
        return place(cells, pattern);
    }

    /** Layer k (from 0 at the base to size at the tip) spans size - k blocks each way. */
    public int makePyramid(Vector base, Pattern pattern, int size, boolean filled) throws MaxChangedBlocksException {
        Set<Vector> cells = new LinkedHashSet<>();
        for (int k = 0; k <= size; k++) {
            int r = size - k;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (filled || Math.abs(dx) == r || Math.abs(dz) == r) cells.add(base.add(dx, k, dz));
                }
            }
        }
        return place(cells, pattern);
    }

    /** A voxel line, widened to a ball of radius {@code thickness} around every point of it. */
    public int drawLine(Pattern pattern, Vector from, Vector to, double thickness, boolean filled)
            throws MaxChangedBlocksException {
        int dx = to.getBlockX() - from.getBlockX();
        int dy = to.getBlockY() - from.getBlockY();
        int dz = to.getBlockZ() - from.getBlockZ();
        int steps = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        int r = (int) Math.ceil(thickness);
        Set<Vector> cells = new LinkedHashSet<>();
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            Vector p = from.add((int) Math.round(dx * t), (int) Math.round(dy * t), (int) Math.round(dz * t));
            for (int ox = -r; ox <= r; ox++) {
                for (int oy = -r; oy <= r; oy++) {
                    for (int oz = -r; oz <= r; oz++) {
                        double d = Math.sqrt(ox * ox + oy * oy + oz * oz);
                        if (d <= thickness && (filled || d > thickness - 1)) cells.add(p.add(ox, oy, oz));
                    }
                }
            }
        }
        return place(cells, pattern);
    }

    private int place(Set<Vector> cells, Pattern pattern) throws MaxChangedBlocksException {
        int changed = 0;
        for (Vector p : cells) {
            if (setBlock(p, pattern.next(p))) changed++;
        }
        return changed;
    }

    private static double sq(double v) {
        return v * v;
    }
}
