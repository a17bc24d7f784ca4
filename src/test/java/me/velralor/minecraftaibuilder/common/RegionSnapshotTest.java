/*
 * Checks that a region snapshot reads its boxes through a bridge in bounded steps, answers block
 * lookups and diffs against a fresh read of the same boxes. It also checks the static helpers that
 * merge, sum and clip boxes. A small in-memory bridge stands in for the world and records every
 * box it is asked to read, so the test can check the order of the slabs.
 */
package me.velralor.minecraftaibuilder.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class RegionSnapshotTest {

    /** A world of stone up to y 1 and air above, with single blocks changed in {@code placed}. */
    static final class World implements WorldEditBridge {
        /**
         * Positions whose state overrides the default layering; the first test fills it between
         * the two reads to create differences.
         */
        final Map<Vec3, String> placed = new HashMap<>();
        /**
         * Every box passed to read, in call order, which the first test compares against the
         * expected slabs.
         */
        final List<Box> reads = new ArrayList<>();

        /**
         * Walks y, then z, then x and stores each state at RegionCodec.index, so the array holds
         * one entry per block, sized by region.volume().
         */
        public String[] read(String world, Box region) {
            reads.add(region);
            String[] out = new String[(int) region.volume()];
            for (int y = region.min().y(); y <= region.max().y(); y++)
                for (int z = region.min().z(); z <= region.max().z(); z++)
                    for (int x = region.min().x(); x <= region.max().x(); x++)
                        out[RegionCodec.index(region, x, y, z)] =
                                placed.getOrDefault(new Vec3(x, y, z), y <= 1 ? "stone" : "air");
            return out;
        }

        public String name() { return "test"; }
        public boolean async() { return false; }
        public BlockCatalog catalog() { return null; }
        public Optional<SelectionInfo> selection(UUID actor) { return Optional.empty(); }
        public EditHandle begin(UUID actor, String world) { return null; }
        public int undo(UUID actor, int times) { return 0; }
        public Schematic readSchematic(Path file, long limit) { return null; }
    }

    private static Box box(int x0, int y0, int z0, int x1, int y1, int z1) {
        return Box.of(new Vec3(x0, y0, z0), new Vec3(x1, y1, z1));
    }

    @Test
    void readsBoxesBottomUpInSlabsAcrossSteps() {
        World world = new World();
        Box tall = box(0, 0, 0, 1, 3, 1);
        Box small = box(5, 0, 5, 5, 1, 5);
        RegionSnapshot s = new RegionSnapshot(List.of(tall, small));
        // The tall box is 2x4x2, 16 blocks, so with a limit of 8 the expected reads split it into
        // two 2-layer slabs of 8. The first two steps return false, and the third reads the
        // 2-block small box and reports completion.
        assertFalse(s.step(world, "w", 8));
        assertFalse(s.step(world, "w", 8));
        assertTrue(s.step(world, "w", 8));
        assertTrue(s.done());
        assertEquals(List.of(tall.withY(0, 1), tall.withY(2, 3), small), world.reads);
        assertEquals("stone", s.get(new Vec3(1, 1, 1)));
        assertEquals("air", s.get(new Vec3(1, 3, 0)));
        // A point outside every box yields null rather than a default state.
        assertNull(s.get(new Vec3(9, 9, 9)));
        // array(1) belongs to the small box: 1x2x1 gives 2 entries.
        assertEquals(2, s.array(1).length);

        world.placed.put(new Vec3(0, 3, 0), "gold_block");
        world.placed.put(new Vec3(1, 0, 1), "air");
        // The fresh snapshot reads the same boxes again with a limit of 100; the expected diff
        // lists the y 0 change before the y 3 one.
        RegionSnapshot after = s.fresh();
        after.readAll(world, "w", 100);
        BlockDiff diff = RegionSnapshot.diff(s, after);
        assertEquals(List.of(new BlockDiff.Change(new Vec3(1, 0, 1), "stone", "air"),
                new BlockDiff.Change(new Vec3(0, 3, 0), "air", "gold_block")), diff.changes());
    }

    @Test
    void mergeJoinsOverlappingBoxesUntilNoneOverlap() {
        Box far = box(10, 0, 0, 10, 0, 0);
        List<Box> merged = RegionSnapshot.merge(List.of(
                box(0, 0, 0, 2, 2, 2), box(5, 0, 0, 6, 1, 1), far, box(2, 2, 2, 5, 3, 3)));
        assertEquals(List.of(far, box(0, 0, 0, 6, 3, 3)), merged);
        // 7*4*4 is the merged box and the 1 is the single far block.
        assertEquals(7 * 4 * 4 + 1, RegionSnapshot.volume(merged));
        assertEquals(box(0, 0, 0, 2, 1, 2), RegionSnapshot.clipY(box(0, -5, 0, 2, 9, 2), 0, 1));
        // A box wholly below the band clips to null.
        assertNull(RegionSnapshot.clipY(box(0, -5, 0, 2, -1, 2), 0, 1));
    }
}
