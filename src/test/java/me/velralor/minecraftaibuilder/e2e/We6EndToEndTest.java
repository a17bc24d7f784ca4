/*
 * Runs the plugin against a 1.12.2 server with WorldEdit 6 and checks the translation of block
 * names both ways. Builds are given modern names such as oak_stairs[facing=east]. The world is
 * then read through legacy() as numeric id:data pairs, and read_region must give modern states
 * back. All tests share one harness and the player Alex, so each test builds in its own area, near
 * 0, 10, 20 or 30 on x and z, to keep the tests apart. The undo test reverts the build it has just
 * made.
 */
package me.velralor.minecraftaibuilder.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;

import org.bukkit.block.Block;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plugin on a 1.12.2 server with WorldEdit 6: modern names in, legacy id:data in the world, modern states out. */
class We6EndToEndTest {

    static Harness h;

    @BeforeAll
    static void start() throws Exception {
        h = Harness.start("1.12.2", "");
        // The build and undo calls act for this player.
        h.server.addPlayer("Alex", "world", 0.5, 4, 0.5);
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** The id:data the world holds at a position. */
    private static String legacy(int x, int y, int z) {
        // Uses the stub's legacy accessors, so an east-facing bottom oak stair gives "53:0".
        Block b = h.server.world("world").getBlockAt(x, y, z);
        return b.getTypeId() + ":" + b.getData();
    }

    @Test
    void contextReportsLegacyBlocks() {
        JsonObject ctx = h.tool("get_context", "{\"player\":\"Alex\"}");
        assertTrue(ctx.get("bridge").getAsString().startsWith("WorldEdit 6"), ctx.toString());
        JsonObject server = ctx.getAsJsonObject("server");
        assertEquals("1.12.2", server.get("minecraft").getAsString());
        assertTrue(server.get("legacy_blocks").getAsBoolean());
        assertEquals("{\"min\":0,\"max\":255}", server.get("height").toString());
    }

    @Test
    void fillStairsAndRotatedPasteReadBackAsModernStates() {
        JsonObject built = h.tool("build", "{\"player\":\"Alex\",\"ops\":["
                + "{\"op\":\"fill\",\"region\":[0,4,0,2,4,2],\"pattern\":\"stone_bricks\"},"
                + "{\"op\":\"blocks\",\"blocks\":[[0,5,0,\"oak_stairs[facing=east]\"],[1,5,0,\"oak_stairs[facing=north,half=top]\"]]},"
                + "{\"op\":\"paste\",\"origin\":[10,4,10],\"rotation\":90,\"blueprint\":{\"palette\":"
                + "{\"S\":\"oak_stairs[facing=east]\",\"L\":\"oak_log[axis=x]\",\"B\":\"stone_bricks\"},\"layers\":[[\"SLB\"]]}}]}");
        // That is 14 changes: 9 from the 3x3 fill at y 4, 2 stairs, and 3 pasted blocks.
        assertEquals(14, built.get("changed").getAsInt(), built.toString());
        // 98:0 is stone bricks at the fill's far corner. The north-facing top stair is 53:7, which
        // is data 3 for north plus 4 for the top half.
        assertEquals(List.of("98:0", "53:0", "53:7"), List.of(legacy(2, 4, 2), legacy(0, 5, 0), legacy(1, 5, 0)));
        // Turned 90 degrees clockwise the row runs along +z, and the stair and log turn with it.
        assertEquals(List.of("53:2", "17:8", "98:0"), List.of(legacy(10, 4, 10), legacy(10, 4, 11), legacy(10, 4, 12)));

        JsonObject stairs = h.tool("read_region", "{\"region\":[0,5,0,1,5,0],\"mode\":\"full\"}");
        // The east stair reads back with half=bottom added, because the legacy data value always
        // encodes a half.
        assertEquals("{\"A\":\"oak_stairs[facing=east,half=bottom]\",\"B\":\"oak_stairs[facing=north,half=top]\"}",
                stairs.get("palette").toString());
        JsonObject pasted = h.tool("read_region", "{\"region\":[10,4,10,10,4,12],\"mode\":\"full\"}");
        // The pasted stair now faces south and the log lies along z, which matches the 53:2 and
        // 17:8 read above.
        assertEquals("{\"A\":\"oak_stairs[facing=south,half=bottom]\",\"B\":\"oak_log[axis=z]\",\"C\":\"stone_bricks\"}",
                pasted.get("palette").toString());
    }

    @Test
    void undoRevertsTheLastBuild() {
        h.tool("build", "{\"player\":\"Alex\",\"ops\":[{\"op\":\"fill\",\"region\":[20,4,20,21,5,21],\"pattern\":\"cobblestone\"},"
                + "{\"op\":\"blocks\",\"blocks\":[[20,6,20,\"oak_stairs[facing=west]\"]]}]}");
        // A west-facing bottom stair is legacy data 1.
        assertEquals("53:1", legacy(20, 6, 20));
        // One build is undone, because the fill and the stair were sent as a single build call.
        assertEquals(1, h.tool("undo", "{\"player\":\"Alex\"}").get("undone").getAsInt());
        // The stair position and the fill's corner are air again, and the block at y 3 below the
        // fill was never touched.
        assertEquals(List.of("0:0", "0:0", "2:0"), List.of(legacy(20, 6, 20), legacy(21, 4, 21), legacy(21, 3, 21)));
    }

    @Test
    void modernOnlyBlockIsRefusedWithNothingPlaced() {
        // lantern has no legacy id, so the whole build is refused.
        JsonObject refused = h.tool("build", "{\"player\":\"Alex\",\"ops\":[{\"op\":\"fill\",\"region\":[30,4,30,32,4,32],\"pattern\":\"stone\"},"
                + "{\"op\":\"blocks\",\"blocks\":[[31,5,31,\"lantern\"]]}]}");
        String error = refused.get("error").getAsString();
        // The error suggests the closest known block and states that nothing was built.
        assertTrue(error.contains("unknown block 'lantern'. Closest: glowstone") && error.contains("nothing was built"), error);
        // The stone fill that came before the bad op was not applied either: all 18 blocks of the
        // 3x2x3 region are air.
        assertEquals("{\"air\":18}", h.tool("read_region", "{\"region\":[30,4,30,32,5,32]}").get("counts").toString());
    }
}
