/*
 * Tests BlockDiff: a builder that drops no-op changes, a binary encoding that round-trips,
 * applying and reverting against a world that may have changed since, and rendering one stored
 * image as either its before or its after view.
 */
package me.velralor.minecraftaibuilder.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class BlockDiffTest {

    /**
     * Three positions in a row along x, so in a box from A to C each one's index equals its x.
     */
    private static final Vec3 A = new Vec3(0, 0, 0), B = new Vec3(1, 0, 0), C = new Vec3(2, 0, 0);

    /** air to stone (added), dirt to air (removed), oak to birch planks (changed). */
    private static BlockDiff diff() {
        // Changes are added in reverse order, and the cave_air to air entry counts as no change,
        // which leaves three.
        return new BlockDiff.Builder()
                .change(C, "oak_planks", "birch_planks")
                .change(new Vec3(5, 5, 5), "cave_air", "air")
                .change(B, "dirt", "air")
                .change(A, "air", "stone")
                .build();
    }

    @Test
    void encodedDiffDecodesToTheSameChangesInOrder() {
        // Extreme coordinates, negative and above 255 in y, survive the round trip with their
        // order kept.
        BlockDiff diff = new BlockDiff.Builder()
                .change(new Vec3(-30_000_000, -64, 29_999_999), "air", "oak_stairs[facing=east,half=top]")
                .change(new Vec3(3, 300, -7), "stone", "air")
                .build();
        assertEquals(diff.changes(), BlockDiff.decode(diff.encode()).changes());
        assertEquals(3, diff().size(), "a change back to an air variant is no change");
        // Three arbitrary bytes are not a valid encoding and throw EditException.
        assertThrows(EditException.class, () -> BlockDiff.decode(new byte[] {1, 2, 3}));
    }

    @Test
    void applyAndRevertReportPositionsChangedSinceAsConflicts() {
        // A and B hold the diff's before states, but C holds cobblestone instead of oak_planks.
        // Applying therefore places only A and B and reports C as a conflict of expected versus
        // found.
        Map<Vec3, String> world = Map.of(A, "air", B, "dirt", C, "cobblestone");
        BlockDiff.Revert apply = diff().apply(world::get, false);
        assertEquals(List.of(new Op.BlockAt(A, "stone"), new Op.BlockAt(B, "air")), apply.blocks());
        assertEquals(List.of(new BlockDiff.Change(C, "oak_planks", "cobblestone")), apply.conflicts());
        // Force applies all three changes and reports no conflict.
        BlockDiff.Revert forced = diff().apply(world::get, true);
        assertEquals(3, forced.blocks().size());
        assertEquals(List.of(), forced.conflicts());

        // Reverting expects each after state: A holds dirt instead of stone, so only B and C go
        // back to their before states.
        Map<Vec3, String> built = Map.of(A, "dirt", B, "air", C, "birch_planks");
        BlockDiff.Revert revert = diff().revert(built::get, false);
        assertEquals(List.of(new Op.BlockAt(B, "dirt"), new Op.BlockAt(C, "oak_planks")), revert.blocks());
        assertEquals(List.of(new BlockDiff.Change(A, "stone", "dirt")), revert.conflicts());
    }

    @Test
    void overlayGivesBeforeAndAfterFromOneImage() {
        Box box = Box.of(A, C);
        String[] now = {"stone", "air", "birch_planks"};
        BlockDiff diff = diff();
        // false gives the before view over the current image; true gives the after view even over
        // placeholder states. The input array is left as it was, as the next lines check.
        assertArrayEquals(new String[] {"air", "dirt", "oak_planks"}, diff.overlay(box, now, false));
        assertArrayEquals(now, diff.overlay(box, new String[] {"x", "y", "z"}, true));
        assertArrayEquals(new String[] {"stone", "air", "birch_planks"}, now);
        // Keys are box indices, here equal to x: A added, B removed, C changed.
        assertEquals(Map.of(0, BlockDiff.Kind.ADDED, 1, BlockDiff.Kind.REMOVED, 2, BlockDiff.Kind.CHANGED),
                diff.highlight(box));
        BlockDiff.Stats stats = diff.stats();
        assertEquals(List.of(1, 1, 1), List.of(stats.added(), stats.removed(), stats.changed()));
        // The bounds cover only A to C, because the dropped change at (5, 5, 5) is not counted.
        assertEquals(box, diff.bounds());
    }
}
