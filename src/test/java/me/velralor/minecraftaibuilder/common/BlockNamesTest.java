/*
 * Tests BlockNames ranking: closest favours near misses and shared words, and search keeps names
 * that contain every query word, shortest first.
 */
package me.velralor.minecraftaibuilder.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class BlockNamesTest {

    private static final List<String> NAMES = List.of("oak_planks", "oak_stairs", "dark_oak_stairs",
            "stone_stairs", "glass", "short_grass", "grass_block", "oak_log");

    @Test
    void closestPutsNearMissesAndSharedWordsFirst() {
        // One missing letter ranks oak_planks first, and the shared word oak brings oak_log
        // second.
        assertEquals(List.of("oak_planks", "oak_log"), BlockNames.closest("oak_plank", NAMES, 2));
        assertTrue(BlockNames.closest("grass", NAMES, 3).contains("short_grass"));
    }

    @Test
    void searchNeedsEveryWordAndListsShortestFirst() {
        assertEquals(List.of("oak_stairs", "dark_oak_stairs"), BlockNames.search("oak stairs", NAMES, 10));
        // With a limit of one, the shortest oak name wins.
        assertEquals(List.of("oak_log"), BlockNames.search("oak", NAMES, 1));
    }
}
