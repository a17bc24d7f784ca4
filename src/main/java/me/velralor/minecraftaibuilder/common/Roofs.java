package me.velralor.minecraftaibuilder.common;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Roof plans for {@code generate roof}. The walls define the footprint
 *  (x/z) and the roof's lowest course at {@code y = walls.min().y()}.
 *  The overhang extends the roof past the walls and must be 0..8. Each level
 *  places slope-facing stairs from opposing sides toward the middle; a roof
 *  with a single middle cell ends in a horizontal ridge of slabs. */
public final class Roofs {

    private Roofs() {}

    /** A rectangular roof whose ridge runs along x when {@code alongX}, with
     *  gable triangles at both ends unless {@code gable} is null. */
    public static List<Op> gable(Box walls, String stairs, boolean alongX, int overhang,
                                 String ridge, String gable) {
        String ridgeBlock = check(stairs, overhang, ridge);
        int base = walls.min().y();
        int alongMin = alongX ? walls.min().x() : walls.min().z();
        int alongMax = alongX ? walls.max().x() : walls.max().z();
        int acrossMin = alongX ? walls.min().z() : walls.min().x();
        int acrossMax = alongX ? walls.max().z() : walls.max().x();
        String minFacing = alongX ? "south" : "east";
        String maxFacing = alongX ? "north" : "west";
        // The span widens by the overhang on each side, so a wall 5 wide with overhang 1 gives
        // low..high covering 7 cells.
        int low = acrossMin - overhang;
        int high = acrossMax + overhang;
        List<Op.BlockAt> blocks = new ArrayList<>();
        List<Op> ops = new ArrayList<>();
        for (int along = alongMin - overhang; along <= alongMax + overhang; along++) {
            // Each rise moves both stair rows one cell inward and one block up; with a span of 7
            // cells (high - low = 6) rises 0..3 run and the fourth meets in the middle.
            for (int rise = 0; rise <= (high - low) / 2; rise++) {
                // When the two rows land on the same cell only a ridge fits there, so no pair of
                // stairs is placed and the slab fill below covers it.
                if (low + rise == high - rise) continue; // middle cell: ridge slabs below
                blocks.add(stair(alongX, along, base + rise, low + rise, stairs, minFacing));
                blocks.add(stair(alongX, along, base + rise, high - rise, stairs, maxFacing));
            }
        }
        // An even difference means an odd cell count with a single middle column; an odd
        // difference lets the last stair pair meet with no gap and no ridge.
        if ((high - low) % 2 == 0) {
            int y = base + (high - low) / 2;
            int across = low + (high - low) / 2;
            ops.add(new Op.Fill(cells(alongX, alongMin - overhang, alongMax + overhang,
                    y, across, across), ridgeBlock));
        }
        if (gable != null) {
            // Fill the triangle under the stairs at both end walls.
            for (int endAlong : new TreeSet<>(List.of(alongMin, alongMax))) {
                // Stops below the stair level that meets the middle; for an empty span the bound
                // is zero and no layer is filled.
                for (int rise = 0; rise < Math.max(0, (high - low + 1) / 2); rise++) {
                    // Keeps the triangle inside the walls and one cell in from the stairs of the
                    // same rise, so the overhang is left open.
                    int acrossLow = Math.max(acrossMin, low + rise + 1);
                    int acrossHigh = Math.min(acrossMax, high - rise - 1);
                    if (acrossLow > acrossHigh) continue;
                    ops.add(new Op.Fill(cells(alongX, endAlong, endAlong,
                            base + rise, acrossLow, acrossHigh), gable));
                }
            }
        }
        return result(blocks, ops);
    }

    /** A hip roof sloping on all four sides, topped by a ridge fill where the
     *  rings meet. */
    public static List<Op> hip(Box walls, String stairs, int overhang, String ridge) {
        // Validation runs before any geometry, so a bad stair name or overhang yields no plan at
        // all.
        String ridgeBlock = check(stairs, overhang, ridge);
        int minX = walls.min().x() - overhang;
        int maxX = walls.max().x() + overhang;
        int minZ = walls.min().z() - overhang;
        int maxZ = walls.max().z() + overhang;
        int y = walls.min().y();
        List<Op.BlockAt> blocks = new ArrayList<>();
        List<Op> ops = new ArrayList<>();
        // Each pass lays one ring one block higher and shrinks the rectangle by one on every side
        // until it collapses.
        while (minX <= maxX && minZ <= maxZ) {
            // A ring one cell wide or long cannot hold opposing stairs, so it becomes a flat ridge
            // fill and ends the roof.
            if (minX == maxX || minZ == maxZ) {
                ops.add(new Op.Fill(Box.of(new Vec3(minX, y, minZ), new Vec3(maxX, y, maxZ)), ridgeBlock));
                break;
            }
            for (int x = minX; x <= maxX; x++) {
                blocks.add(new Op.BlockAt(new Vec3(x, y, minZ), stairs + "[facing=south]"));
                blocks.add(new Op.BlockAt(new Vec3(x, y, maxZ), stairs + "[facing=north]"));
            }
            // Corners were already placed by the x loop, so the z sides skip minZ and maxZ.
            for (int z = minZ + 1; z < maxZ; z++) {
                blocks.add(new Op.BlockAt(new Vec3(minX, y, z), stairs + "[facing=east]"));
                blocks.add(new Op.BlockAt(new Vec3(maxX, y, z), stairs + "[facing=west]"));
            }
            minX++; maxX--; minZ++; maxZ--; y++;
        }
        return result(blocks, ops);
    }

    private static String check(String stairs, int overhang, String ridge) {
        if (stairs == null || !stairs.endsWith("stairs")) {
            throw new EditException("stairs must be a stair block name ending in \"stairs\", got " + stairs);
        }
        if (overhang < 0 || overhang > 8) throw new EditException("overhang must be 0..8, got " + overhang);
        // Without an explicit ridge the slab is derived from the stair name, for example
        // oak_stairs becomes oak_slab.
        return ridge != null ? ridge : stairs.substring(0, stairs.length() - "stairs".length()) + "slab";
    }

    private static Op.BlockAt stair(boolean alongX, int along, int y, int across, String stairs, String facing) {
        return new Op.BlockAt(alongX ? new Vec3(along, y, across) : new Vec3(across, y, along),
                stairs + "[facing=" + facing + "]");
    }

    private static Box cells(boolean alongX, int amin, int amax, int y, int cmin, int cmax) {
        return alongX ? Box.of(new Vec3(amin, y, cmin), new Vec3(amax, y, cmax))
                : Box.of(new Vec3(cmin, y, amin), new Vec3(cmax, y, amax));
    }

    /**
     * All single stairs go first as one batch, then the ridge and gable fills in the order they
     * were added.
     */
    private static List<Op> result(List<Op.BlockAt> blocks, List<Op> fills) {
        List<Op> out = new ArrayList<>();
        if (!blocks.isEmpty()) out.add(new Op.Blocks(blocks));
        out.addAll(fills);
        return out;
    }
}
