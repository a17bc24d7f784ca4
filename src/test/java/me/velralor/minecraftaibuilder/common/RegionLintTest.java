/*
 * Tests RegionLint over made-up regions: a stone floor with air above and a few blocks placed. It
 * checks issue kinds, positions, how many are listed, the light that spreads from a torch, and the
 * dark threshold in legacy mode.
 */
package me.velralor.minecraftaibuilder.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class RegionLintTest {

    /** {@code box} with stone at its bottom layer, air above, and {@code blocks} placed. */
    private static String[] region(Box box, Map<Vec3, String> blocks) {
        String[] states = new String[(int) box.volume()];
        for (int y = box.min().y(); y <= box.max().y(); y++)
            for (int z = box.min().z(); z <= box.max().z(); z++)
                for (int x = box.min().x(); x <= box.max().x(); x++)
                    states[RegionCodec.index(box, x, y, z)] = blocks.getOrDefault(new Vec3(x, y, z),
                            y == box.min().y() ? "stone" : "air");
        return states;
    }

    /**
     * A 5x3x3 room: stone at y 0 and air at y 1 and 2.
     */
    private static final Box ROOM = Box.of(new Vec3(0, 0, 0), new Vec3(4, 2, 2));

    /**
     * Places one fault for each kind, and the issues come back in KINDS order. Null means every
     * kind. The last argument 5 limits the listed positions, so the dark issue counts 13 cells but
     * lists 5.
     */
    @Test
    void findsEachKindInABrokenRegion() {
        String[] states = region(ROOM, Map.of(
                new Vec3(0, 2, 0), "sand",
                new Vec3(4, 2, 2), "poppy",
                new Vec3(2, 1, 2), "ladder[facing=east]",
                new Vec3(3, 1, 0), "oak_door[facing=north,half=lower]"));
        List<RegionLint.Issue> issues = RegionLint.check(ROOM, states, null, false, 5);
        assertEquals(RegionLint.KINDS, issues.stream().map(RegionLint.Issue::kind).toList());
        assertEquals(List.of(new Vec3(0, 2, 0)), issues.get(0).at());
        assertEquals(List.of(new Vec3(4, 2, 2)), issues.get(1).at());
        assertEquals(List.of(new Vec3(2, 1, 2)), issues.get(2).at());
        assertEquals(List.of(new Vec3(3, 1, 0)), issues.get(3).at());
        // Every air cell on the floor is dark: 15 cells less the ladder and the door.
        assertEquals(13, issues.get(4).count());
        assertEquals(5, issues.get(4).at().size());
        // Passing a set limits the check to the kinds it names.
        assertEquals(List.of("falling"), RegionLint.check(ROOM, states, Set.of("falling"), false, 5)
                .stream().map(RegionLint.Issue::kind).toList());
    }

    /**
     * Each fault from the broken room is fixed here: the door has its upper half, glowstone lights
     * the floor, and the ladder has stone beside it at (0, 1, 2).
     */
    @Test
    void findsNothingInACleanRegion() {
        String[] states = region(ROOM, Map.of(
                new Vec3(2, 1, 1), "glowstone",
                new Vec3(3, 1, 0), "oak_door[facing=north,half=lower]",
                new Vec3(3, 2, 0), "oak_door[facing=north,half=upper]",
                new Vec3(0, 1, 2), "stone",
                new Vec3(1, 1, 2), "ladder[facing=east]"));
        assertEquals(List.of(), RegionLint.check(ROOM, states, null, false, 5));
    }

    /**
     * A 5x2x1 corridor, so index = x + 5y. Indices 0 to 4 are the stone floor at 0. The torch at
     * index 5 gives 14 and index 6 gets 13. The stone at index 7 blocks the light, so indices 8
     * and 9 get 0. Only those two air cells are dark; the stone cell is not.
     */
    @Test
    void lightStopsAtOpaqueBlocksAndLeavesTheFloorBehindDark() {
        Box corridor = Box.of(new Vec3(0, 0, 0), new Vec3(4, 1, 0));
        RegionLint.Grid g = new RegionLint.Grid(corridor,
                region(corridor, Map.of(new Vec3(0, 1, 0), "torch", new Vec3(2, 1, 0), "stone")));
        int[] light = RegionLint.light(g);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 14, 13, 0, 0, 0}, light);
        assertArrayEquals(new boolean[] {false, false, false, false, false, false, false, false, true, true},
                RegionLint.darkMask(g, light));
    }

    /**
     * Light falls by one per cell from the torch's 14, so x from 1 to 8 gets 13 down to 6.
     * Normally none of it is dark, but in legacy mode the cells at 7 and 6 count as dark while 8
     * does not.
     */
    @Test
    void legacyServersCountDimFloorsAsDark() {
        Box corridor = Box.of(new Vec3(0, 0, 0), new Vec3(8, 1, 0));
        String[] states = region(corridor, Map.of(new Vec3(0, 1, 0), "torch"));
        assertEquals(List.of(), RegionLint.check(corridor, states, null, false, 5));
        // The torch gives 14, so the last two cells get 7 and 6.
        assertEquals(List.of(new Vec3(7, 1, 0), new Vec3(8, 1, 0)),
                RegionLint.check(corridor, states, null, true, 5).get(0).at());
    }
}
