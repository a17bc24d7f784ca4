/*
 * Tests LegacyNames against the bundled table. Modern block names and states become legacy id:data
 * pairs in patterns and masks, pairs read back as modern states, unknown names fail with
 * suggestions, and the WorldEdit 6 catalog reports legacy block properties.
 */
package me.velralor.minecraftaibuilder.bridge.we6;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import me.velralor.minecraftaibuilder.common.BlockInfo;
import me.velralor.minecraftaibuilder.common.EditException;

import org.junit.jupiter.api.Test;

/** The translations every WorldEdit 6 job rests on, over the bundled legacy-blocks.txt. */
class LegacyNamesTest {

    /**
     * In pattern mode each state maps to one closest pair, and the percentages stay attached to
     * their entries.
     */
    @Test
    void patternStatesBecomeTheClosestIdData() {
        // Weights survive; a missing half falls back to the table default (bottom).
        assertEquals("70%53:0,30%98:2",
                LegacyNames.translate("70%oak_stairs[facing=east],30%cracked_stone_bricks", false));
    }

    /**
     * In mask mode (true), one state with a free property expands to every pair that matches it:
     * the top-half stairs become data 4 to 7 and keep the leading negation, and the log gives
     * three data values. Space-separated entries stay separate.
     */
    @Test
    void maskExpandsToEveryMatchingIdData() {
        assertEquals("!53:4,53:5,53:6,53:7 17:0,17:4,17:8",
                LegacyNames.translate("!oak_stairs[half=top] oak_log", true));
    }

    @Test
    void legacyPairReadsBackAsModernState() {
        assertEquals("oak_stairs[facing=north,half=top]", LegacyNames.modern(53, 7));
        // Decay bits the table does not list fall away: 18:8 is oak leaves waiting for a decay check.
        assertEquals("oak_leaves[persistent=false]", LegacyNames.modern(18, 8));
    }

    /**
     * The error lists the closest known names, starting with stone, cobblestone and stone_bricks.
     */
    @Test
    void unknownBlockNamesTheClosest() {
        EditException e = assertThrows(EditException.class, () -> LegacyNames.translate("deepslate_bricks", false));
        assertTrue(e.getMessage().startsWith("unknown block 'deepslate_bricks'. Closest: stone, cobblestone, stone_bricks"),
                e.getMessage());
    }

    /**
     * The catalog lists every legacy value of each door property, names waterlogged among the
     * fixed properties, and resolves "sign" to the type oak_sign.
     */
    @Test
    void blockInfoListsLegacyProperties() {
        We6BlockCatalog catalog = new We6BlockCatalog(LegacyNames.table(), "Minecraft 1.12.2");
        BlockInfo door = catalog.info("oak_door").orElseThrow();
        assertEquals(Map.of("facing", List.of("east", "south", "west", "north"), "half", List.of("lower", "upper"),
                "hinge", List.of("left", "right"), "open", List.of("false", "true")), door.properties());
        assertTrue(door.fixed().contains("waterlogged"));
        assertEquals("oak_sign", catalog.info("sign").orElseThrow().type());
    }
}
