/*
 * Tests BlockCheck against a small in-memory catalog of three blocks. One flag switches the
 * catalog between strict properties and legacy mode, which decides whether a bad property value
 * throws or only warns.
 */
package me.velralor.minecraftaibuilder.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.junit.jupiter.api.Test;

class BlockCheckTest {

    /**
     * oak_stairs has two checkable properties; waterlogged sits in the fixed list, which the
     * second test depends on.
     */
    private static final Map<String, BlockInfo> BLOCKS = Map.of(
            "stone", new BlockInfo("stone", Map.of(), List.of(), null),
            "stone_bricks", new BlockInfo("stone_bricks", Map.of(), List.of(), null),
            "oak_stairs", new BlockInfo("oak_stairs", Map.of(
                    "facing", List.of("north", "south", "east", "west"), "half", List.of("top", "bottom")),
                    List.of("waterlogged"), null));

    /**
     * strict turns on strictProperties and turns off legacy. Suggestions and search run BlockNames
     * over the three keys.
     */
    private static BlockCatalog catalog(boolean strict) {
        return new BlockCatalog() {
            public String describe() { return "test"; }
            public boolean legacy() { return !strict; }
            public boolean strictProperties() { return strict; }
            public Optional<BlockInfo> info(String type) { return Optional.ofNullable(BLOCKS.get(type)); }
            public List<String> suggest(String type, int max) { return BlockNames.closest(type, BLOCKS.keySet(), max); }
            public List<String> search(String query, int max) { return BlockNames.search(query, BLOCKS.keySet(), max); }
        };
    }

    /**
     * A 4x4x4 box; its size does not matter to these checks.
     */
    private static final Box BOX = Box.of(new Vec3(0, 0, 0), new Vec3(3, 3, 3));

    /**
     * The unknown name is the second entry of a weighted pattern, and the message suggests
     * stone_bricks. In a mask the misspelling follows a negation; the assertion only checks that
     * 'stnoe' is named. checkBlock with an unclosed bracket adds exactly one error to the set.
     */
    @Test
    void rejectsUnknownBlocksInPatternsAndMasksNamingTheClosest() {
        EditException e = assertThrows(EditException.class, () -> BlockCheck.check(catalog(false),
                List.of(new Op.Fill(BOX, "70%stone,30%stone_brick"))));
        assertTrue(e.getMessage().startsWith("unknown block 'stone_brick'. Closest: stone_bricks"), e.getMessage());
        e = assertThrows(EditException.class, () -> BlockCheck.check(catalog(true),
                List.of(new Op.Replace(BOX, "!stnoe #existing", "air"))));
        assertTrue(e.getMessage().contains("'stnoe'"), e.getMessage());
        Set<String> errors = new HashSet<>();
        BlockCheck.checkBlock(catalog(true), "stone[", errors, new HashSet<>());
        assertEquals(1, errors.size());
    }

    /**
     * With a strict catalog facing=up throws. Without one it comes back as the only warning,
     * because waterlogged is fixed.
     */
    @Test
    void badPropertyValuesFailOnlyWhereTheCatalogIsStrict() {
        List<Op> ops = List.of(new Op.Fill(BOX, "oak_stairs[facing=up,waterlogged=true]"));
        EditException e = assertThrows(EditException.class, () -> BlockCheck.check(catalog(true), ops));
        assertTrue(e.getMessage().contains("facing cannot be 'up'"), e.getMessage());
        List<String> warnings = BlockCheck.check(catalog(false), ops);
        assertEquals(1, warnings.size(), "waterlogged is listed as fixed, so only facing warns");
        assertTrue(warnings.get(0).contains("facing cannot be 'up'"));
    }
}
