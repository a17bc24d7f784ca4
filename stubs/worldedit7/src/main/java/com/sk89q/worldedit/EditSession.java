// Stand-in for WorldEdit 7's EditSession: shape operations over one World, with a change log for undo.
package com.sk89q.worldedit;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads go only through {@link World#getBlock} and writes only through {@link World#setBlock}, and
 * regions only give geometry: a draft hands in a proxy world that captures the writes, while its
 * regions still name the real world. Writes land at once, so there is nothing to flush.
 */
public class EditSession implements Extent {

    private interface Visitor {
        boolean visit(BlockVector3 pos) throws MaxChangedBlocksException;
    }

    private interface Shape {
        boolean inside(int dx, int dy, int dz);
    }

    private final World world;
    private final int maxBlocks;
    private final int minY;
    private final int maxY;
    /** Every write in order, as a packed position and the state it replaced; undo replays it backwards. */
    private long[] positions = new long[64];
    private BlockState[] previous = new BlockState[64];
    private int changes;

    EditSession(World world, int maxBlocks) {
        this.world = world;
        this.maxBlocks = maxBlocks;
        this.minY = world.getMinY();
        this.maxY = world.getMaxY();
    }

    public World getWorld() {
        return world;
    }

    @Override
    public BlockState getBlock(BlockVector3 position) {
        return world.getBlock(position);
    }

    public int getBlockChangeCount() {
        return changes;
    }

    /** False (and nothing written) outside the world's height range. */
    public boolean setBlock(BlockVector3 position, BlockStateHolder<?> block) throws MaxChangedBlocksException {
        if (maxBlocks >= 0 && changes >= maxBlocks) {
            throw new MaxChangedBlocksException(maxBlocks);
        }
        return write(position, block);
    }

    private boolean write(BlockVector3 p, BlockStateHolder<?> block) {
        if (p.y() < minY || p.y() > maxY) {
            return false;
        }
        BlockState before = world.getBlock(p);
        if (!world.setBlock(p, block)) {
            return false;
        }
        if (changes == positions.length) {
            positions = Arrays.copyOf(positions, changes * 2);
            previous = Arrays.copyOf(previous, changes * 2);
        }
        // Packs x and z into 26 signed bits and y into 12. Undo therefore lands in the wrong place
        // for x or z beyond about ±33.5 million, or y outside -2048..2047. WorldEdit's history
        // keeps whole vectors.
        positions[changes] = ((long) p.x() << 38) | ((long) (p.z() & 0x3FF_FFFF) << 12) | (p.y() & 0xFFF);
        previous[changes++] = before;
        return true;
    }

    /** Puts back what this session replaced, newest first, through {@code target}. */
    void undo(EditSession target) {
        for (int i = changes - 1; i >= 0; i--) {
            long k = positions[i];
            target.write(BlockVector3.at((int) (k >> 38), (int) (k << 52 >> 52), (int) (k << 26 >> 38)), previous[i]);
        }
    }

    public int setBlocks(Region region, Pattern pattern) throws MaxChangedBlocksException {
        return each(region, p -> setBlock(p, pattern.applyBlock(p)));
    }

    /** The four vertical sides over the full height; top and bottom stay open. */
    public int makeWalls(Region region, Pattern pattern) throws MaxChangedBlocksException {
        BlockVector3 min = region.getMinimumPoint();
        BlockVector3 max = region.getMaximumPoint();
        return each(region, p -> (p.x() == min.x() || p.x() == max.x() || p.z() == min.z() || p.z() == max.z())
                && setBlock(p, pattern.applyBlock(p)));
    }

    public int makeCuboidFaces(Region region, Pattern pattern) throws MaxChangedBlocksException {
        BlockVector3 min = region.getMinimumPoint();
        BlockVector3 max = region.getMaximumPoint();
        return each(region, p -> (p.x() == min.x() || p.x() == max.x() || p.z() == min.z() || p.z() == max.z()
                || p.y() == min.y() || p.y() == max.y()) && setBlock(p, pattern.applyBlock(p)));
    }

    public int replaceBlocks(Region region, Mask mask, Pattern pattern) throws MaxChangedBlocksException {
        return each(region, p -> mask.test(p) && setBlock(p, pattern.applyBlock(p)));
    }

    /** Layers base.y up to base.y + height - 1 of an ellipse; hollow keeps the cells at its rim. */
    public int makeCylinder(BlockVector3 base, Pattern pattern, double radiusX, double radiusZ, int height,
            boolean filled) throws MaxChangedBlocksException {
        double rx = radiusX + 0.5;
        double rz = radiusZ + 0.5;
        int cx = (int) Math.ceil(radiusX);
        int cz = (int) Math.ceil(radiusZ);
        Shape ellipse = (dx, dy, dz) -> (dx / rx) * (dx / rx) + (dz / rz) * (dz / rz) <= 1;
        return shape(base, base.add(-cx, 0, -cz), base.add(cx, height - 1, cz), pattern, filled ? ellipse : rim(ellipse));
    }

    public int makeSphere(BlockVector3 center, Pattern pattern, double radiusX, double radiusY, double radiusZ,
            boolean filled) throws MaxChangedBlocksException {
        double rx = radiusX + 0.5;
        double ry = radiusY + 0.5;
        double rz = radiusZ + 0.5;
        int cx = (int) Math.ceil(radiusX);
        int cy = (int) Math.ceil(radiusY);
        int cz = (int) Math.ceil(radiusZ);
        Shape ball = (dx, dy, dz) -> (dx / rx) * (dx / rx) + (dy / ry) * (dy / ry) + (dz / rz) * (dz / rz) <= 1;
        return shape(center, center.add(-cx, -cy, -cz), center.add(cx, cy, cz), pattern, filled ? ball : rim(ball));
    }

    /** Layer k (0..size) at base.y + k spans |dx|, |dz| <= size - k; hollow keeps each layer's ring. */
    public int makePyramid(BlockVector3 base, Pattern pattern, int size, boolean filled) throws MaxChangedBlocksException {
        return shape(base, base.add(-size, 0, -size), base.add(size, size, size), pattern, (dx, dy, dz) -> {
            int r = size - dy;
            int d = Math.max(Math.abs(dx), Math.abs(dz));
            return filled ? d <= r : d == r;
        });
    }

    /** Steps along the longest axis; each step grows to a ball of radius {@code thickness}. */
    public int drawLine(Pattern pattern, BlockVector3 from, BlockVector3 to, double thickness, boolean filled)
            throws MaxChangedBlocksException {
        int dx = to.x() - from.x();
        int dy = to.y() - from.y();
        int dz = to.z() - from.z();
        int steps = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        int r = (int) Math.ceil(thickness);
        Set<BlockVector3> cells = new LinkedHashSet<>();
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            BlockVector3 c = from.add((int) Math.round(dx * t), (int) Math.round(dy * t), (int) Math.round(dz * t));
            for (int ox = -r; ox <= r; ox++) {
                for (int oy = -r; oy <= r; oy++) {
                    for (int oz = -r; oz <= r; oz++) {
                        if (ox * ox + oy * oy + oz * oz <= thickness * thickness) {
                            cells.add(c.add(ox, oy, oz));
                        }
                    }
                }
            }
        }
        int n = 0;
        for (BlockVector3 p : cells) {
            if (setBlock(p, pattern.applyBlock(p))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Empty, since writes land at once. WorldEdit's session can hold writes in buffers until this
     * flushes them.
     */
    public void flushSession() {
    }

    public void close() {
        flushSession();
    }

    private int shape(BlockVector3 origin, BlockVector3 min, BlockVector3 max, Pattern pattern, Shape shape)
            throws MaxChangedBlocksException {
        return each(new CuboidRegion(world, min, max), p -> shape.inside(p.x() - origin.x(), p.y() - origin.y(),
                p.z() - origin.z()) && setBlock(p, pattern.applyBlock(p)));
    }

    /** Cells of {@code s} with a face neighbour outside it. */
    private static Shape rim(Shape s) {
        return (x, y, z) -> s.inside(x, y, z) && !(s.inside(x + 1, y, z) && s.inside(x - 1, y, z)
                && s.inside(x, y + 1, z) && s.inside(x, y - 1, z) && s.inside(x, y, z + 1) && s.inside(x, y, z - 1));
    }

    private static int each(Region region, Visitor visitor) throws MaxChangedBlocksException {
        BlockVector3 min = region.getMinimumPoint();
        BlockVector3 max = region.getMaximumPoint();
        int n = 0;
        for (int y = min.y(); y <= max.y(); y++) {
            for (int z = min.z(); z <= max.z(); z++) {
                for (int x = min.x(); x <= max.x(); x++) {
                    BlockVector3 p = BlockVector3.at(x, y, z);
                    if (region.contains(p) && visitor.visit(p)) {
                        n++;
                    }
                }
            }
        }
        return n;
    }
}
