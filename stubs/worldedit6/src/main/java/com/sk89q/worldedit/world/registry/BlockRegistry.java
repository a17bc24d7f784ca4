// Stand-in for WorldEdit 6's legacy block registry: which data bits of a block say where it points, so
// a rotated paste can turn the block with its position.
package com.sk89q.worldedit.world.registry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.math.transform.AffineTransform;

/**
 * A final class here that turns data values itself. WorldEdit's BlockRegistry is an interface of
 * block facts, and rotation happens elsewhere.
 */
public final class BlockRegistry {
    /** Horizontal directions in clockwise order seen from above. */
    private static final String CLOCKWISE = "NESW";

    /**
     * The data bits {@code mask} hold a direction: {@code dirs} names the one of each value ('-' for
     * up, down or the floor, which a turn about y leaves alone). A value with a {@code guard} bit set
     * points nowhere (a door's upper half).
     */
    private record Facing(int mask, int guard, String dirs) {}

    private static final Map<Integer, Facing> FACING = new HashMap<>();
    /** Logs, hay, purpur pillars and bone blocks: bit 4 lies along x, bit 8 along z. */
    private static final Set<Integer> AXIS = Set.of(17, 162, 170, 202, 216);

    static {
        // stairs
        facing(new Facing(3, 0, "EWSN"), 53, 67, 108, 109, 114, 128, 134, 135, 136, 156, 163, 164, 180, 203);
        // torches, buttons and wall levers
        facing(new Facing(7, 0, "-EWSN"), 50, 69, 75, 76, 77, 143);
        // chests, furnaces, ladders, wall signs and banners, dispensers, pistons, hoppers, end rods, observers
        facing(new Facing(7, 0, "--NSWE"), 23, 29, 33, 54, 61, 62, 65, 68, 130, 146, 154, 158, 177, 198, 218);
        // doors
        facing(new Facing(3, 8, "ESWN"), 64, 71, 193, 194, 195, 196, 197);
        // beds, pumpkins, repeaters, comparators, fence gates, end portal frames, cocoa, tripwire hooks, anvils, glazed terracotta
        facing(new Facing(3, 0, "SWNE"), 26, 86, 91, 93, 94, 107, 120, 127, 131, 145, 149, 150, 183, 184, 185, 186, 187);
        for (int id = 235; id <= 250; id++) facing(new Facing(3, 0, "SWNE"), id);
        // trapdoors
        facing(new Facing(3, 0, "NSWE"), 96, 167);
    }

    private static void facing(Facing facing, int... ids) {
        for (int id : ids) FACING.put(id, facing);
    }

    /** The block as it stands after {@code transform}; only whole quarter turns about y change data. */
    public BaseBlock transform(BaseBlock block, AffineTransform transform) {
        Vector east = transform.apply(new Vector(1, 0, 0));
        // Clockwise quarter turns: east goes to south after one.
        int turns = (int) Math.round(Math.toDegrees(Math.atan2(east.getZ(), east.getX())) / 90) & 3;
        int id = block.getId();
        int data = block.getData();
        if (turns == 0) return block;
        Facing f = FACING.get(id);
        if (f != null) {
            int value = data & f.mask();
            int at = (data & f.guard()) == 0 && value < f.dirs().length()
                    ? CLOCKWISE.indexOf(f.dirs().charAt(value)) : -1;
            if (at >= 0) data = data & ~f.mask() | f.dirs().indexOf(CLOCKWISE.charAt((at + turns) % 4));
        } else if (AXIS.contains(id) && turns % 2 == 1 && (data & 12) != 0 && (data & 12) != 12) {
            data ^= 12;
        } else if (id == 155 && turns % 2 == 1 && (data == 3 || data == 4)) {
            data ^= 7; // quartz pillar along x (3) or z (4)
        } else if (id == 90 && turns % 2 == 1 && (data == 1 || data == 2)) {
            data ^= 3; // portal along x (1) or z (2)
        } else if (id == 63 || id == 176) {
            data = (data + 4 * turns) & 15; // sixteenths of a turn, clockwise
        }
        return new BaseBlock(id, data);
    }
}
