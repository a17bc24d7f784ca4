/*
 * Runs build and tell calls against a config that caps a fill at 1000 blocks, allows only the
 * world named world, keeps building to x and z 0..100, and turns teleport off. Each refusal is
 * checked by its exact error text, and then a block or a position check shows that nothing
 * changed.
 */
package me.velralor.minecraftaibuilder.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The limits every edit passes before anything is placed, and teleport switched off. */
class GatesTest {

    static Harness h;

    @BeforeAll
    static void start() throws Exception {
        // The zone's y range, -100..400, reaches past the 1.20.4 height limits, so the height test
        // runs into the version's -64..319 rule rather than the zone.
        h = Harness.start("1.20.4", "limits:\n  max-volume-per-op: 1000\nsafety:\n  allowed-worlds: [world]\n"
                + "  build-zone:\n    world: world\n    min: [0, -100, 0]\n    max: [100, 400, 100]\n"
                + "players:\n  allow-teleport: false\n");
        // Two players online, so calls without "player" act as the console in the first world.
        h.server.addPlayer("Alex", "world", 0.5, -60, 0.5);
        h.server.addPlayer("Bob", "nether", 0.5, -60, 0.5);
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    static JsonObject fill(String region, String pattern, String extra) {
        // extra is raw JSON placed before ops: either empty or ending in a comma, as in
        // "world":"nether",. region is a JSON array literal.
        return h.tool("build", "{" + extra + "\"ops\":[{\"op\":\"fill\",\"region\":" + region + ",\"pattern\":\"" + pattern + "\"}]}");
    }

    static String error(JsonObject r) {
        // On a reply with no error, get returns null, so a build that was meant to be refused
        // fails the test here.
        return r.get("error").getAsString();
    }

    @Test
    void worldZoneAndVolumeAreRefused() {
        assertEquals("world 'nether' is not in safety.allowed-worlds",
                error(fill("[0,-60,0,1,-60,1]", "stone", "\"world\":\"nether\",")));
        assertTrue(error(fill("[200,-60,0,201,-60,1]", "stone", "")).contains("is outside the build zone world"));
        // The region spans x 0..10, y -60..-51 and z 0..9, which is 11 x 10 x 10 = 1100 blocks,
        // over the 1000 cap.
        assertEquals("fill touches ~1100 blocks; max per op is 1000", error(fill("[0,-60,0,10,-51,9]", "stone", "")));
        // The first refused fill would have set this block, so air shows that none of the refusals
        // placed anything.
        assertEquals("minecraft:air", h.block(0, -60, 0));
    }

    @Test
    void heightRefusesAFillButCutsASphere() {
        assertTrue(error(fill("[0,318,0,1,321,1]", "stone", "")).endsWith("only allows y -64..319 (Minecraft 1.20.4)"));
        // A radius-3 sphere centred at y 318 reaches y 321. It is not refused: the layers above
        // 319 are dropped with a warning and the rest is built.
        JsonObject sphere = h.tool("build", "{\"ops\":[{\"op\":\"sphere\",\"center\":[10,318,10],\"radius\":3,\"pattern\":\"stone\"}]}");
        assertTrue(sphere.get("warnings").toString().contains("the part outside was cut off"), sphere.toString());
        assertEquals("minecraft:stone", h.block(10, 319, 10));
    }

    @Test
    void unknownBlocksAndBadPropertiesPlaceNothing() {
        // The valid fill comes first, so the air check below shows that every op is validated
        // before any op places blocks.
        String r = error(h.tool("build", "{\"ops\":[{\"op\":\"fill\",\"region\":[20,-60,20,21,-60,21],\"pattern\":\"stone\"},"
                + "{\"op\":\"blocks\",\"blocks\":[[22,-60,20,\"stonee\"],[23,-60,20,\"oak_stairs[facing=up]\"]]}]}"));
        // Both faults, the misspelled name and a facing value the stairs do not accept, come back
        // in one message.
        assertTrue(r.startsWith("unknown block 'stonee'") && r.contains("oak_stairs property facing cannot be 'up'")
                && r.endsWith("nothing was built"), r);
        assertEquals("minecraft:air", h.block(20, -60, 20));
    }

    @Test
    void teleportIsRefusedWhenOff() {
        assertEquals("teleport is off; set players.allow-teleport: true in config.yml",
                error(h.tool("tell", "{\"player\":\"Alex\",\"message\":\"here\",\"teleport\":[5,-60,5]}")));
        assertEquals(0.5, h.server.getPlayerExact("Alex").getLocation().getX());
    }
}
