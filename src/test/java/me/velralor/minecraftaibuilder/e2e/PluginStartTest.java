/*
 * Starts one default 1.20.4 server with Alex and Bob online and drives the plugin end to end. It
 * covers JSON-RPC at /mcp, the /api routes with their token and origin checks, the context,
 * selection, block-info, read, check and render tools, and the /aibuilder mark, note and stats
 * commands. All tests share the server and its world, so those that write blocks or expect exact
 * counts work in separate patches of ground.
 */
package me.velralor.minecraftaibuilder.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plugin as the server stand-in loads it: transports, look-and-plan tools and /aibuilder. */
class PluginStartTest {

    static Harness h;

    @BeforeAll
    static void start() throws Exception {
        h = Harness.start();
        h.server.addPlayer("Alex", "world", 0.5, -60, 0.5);
        h.server.addPlayer("Bob", "world", 10.5, -60, 10.5);
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    @Test
    void mcpInitializeListCallBatchAndNotification() {
        JsonObject init = h.mcp("initialize", "{\"protocolVersion\":\"2025-06-18\"}").getAsJsonObject("result");
        assertEquals("2025-06-18", init.get("protocolVersion").getAsString());
        assertTrue(h.mcp("tools/list", "{}").toString().contains("\"name\":\"build\""));
        assertEquals("Alex", h.tool("get_context", "{\"player\":\"Alex\"}").getAsJsonObject("caller").get("name").getAsString());
        // -32601 is the JSON-RPC code for an unknown method, so the misspelled tools/lists must
        // get it instead of a result.
        assertEquals(-32601, h.mcp("tools/lists", "{}").getAsJsonObject("error").get("code").getAsInt());

        // The batch holds a ping with an id and a notification without one; only the ping is
        // answered, so the array has one element.
        var batch = JsonParser.parseString(h.authed("POST", "/mcp",
                "[{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"},{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}]")
                .body()).getAsJsonArray();
        assertEquals(1, batch.size());
        // A lone notification gets no JSON back at all, just status 202 and an empty body.
        var note = h.authed("POST", "/mcp", "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
        assertEquals(202, note.statusCode());
        assertEquals("", note.body());
    }

    @Test
    void restCallListHealthAndGuards() {
        // The region is 2 x 4 x 2 over y -64..-61; grass_block 4 means the whole top layer, 2 x 2,
        // is grass.
        var read = h.authed("POST", "/api/read_region", "{\"region\":[0,-64,0,1,-61,1]}");
        assertEquals(200, read.statusCode());
        assertTrue(read.body().contains("\"grass_block\":4"), read.body());
        assertTrue(h.authed("GET", "/api/tools", null).body().contains("\"set_blocks\""));
        assertEquals(404, h.authed("POST", "/api/fil", "{}").statusCode());
        // Health answers without a token, while the other routes answer 401 with no token or with
        // a wrong one.
        assertEquals("{\"ok\":true}", h.send("GET", "/api/health", null).body());
        assertEquals(401, h.send("POST", "/api/read_region", "{}").statusCode());
        assertEquals(401, h.send("POST", "/mcp", "{}", "Authorization", "Bearer wrong").statusCode());
        // A foreign Origin header is refused with 403 even when the token is right.
        assertEquals(403, h.send("POST", "/api/tools", "{}", "Authorization", "Bearer " + Harness.TOKEN,
                "Origin", "https://evil.example").statusCode());
    }

    @Test
    void contextSelectionMarkersAndNotes() {
        // pos1 takes Alex's block at his start, (0,-60,0). Adding Alex again moves him to
        // (3,-58,2) for pos2, mark and note, so the selection is 4 x 3 x 3 = 36 blocks.
        h.console("as Alex //pos1");
        h.server.addPlayer("Alex", "world", 3.5, -58, 2.5);
        h.console("as Alex //pos2");
        h.console("as Alex /aibuilder mark home");
        h.console("as Alex /aibuilder note roof should be dark oak");

        JsonObject ctx = h.tool("get_context", "{\"player\":\"Alex\"}");
        assertEquals("[3,-58,2]", ctx.getAsJsonObject("caller").get("pos").toString());
        assertEquals("Bob", ctx.getAsJsonArray("players").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("[3,-58,2]", ctx.getAsJsonObject("markers").get("home").toString());
        assertEquals("[\"roof should be dark oak\"]", ctx.get("notes").toString());
        assertEquals(36, ctx.getAsJsonObject("selection").get("volume").getAsInt());
        // Notes are handed over once.
        assertFalse(h.tool("get_context", "{\"player\":\"Alex\"}").has("notes"));

        JsonObject sel = h.tool("get_selection", "{\"player\":\"Alex\",\"summary\":true}");
        assertEquals("[0,-60,0]", sel.get("min").toString());
        assertTrue(sel.getAsJsonObject("summary").toString().contains("air"), sel.toString());

        // An empty note is refused, and marking home a second time moves the marker instead of
        // adding another.
        assertTrue(h.console("as Alex /aibuilder note").toString().contains("the note is empty"));
        assertTrue(h.console("as Alex /aibuilder mark home").get(0).startsWith("Moved marker home"));
        // Block offsets under origin @home count from the marker, so [0,0,0] lands at (3,-58,2),
        // which read_region then reads back as glowstone.
        String glow = "{\"origin\":\"@home\",\"ops\":[{\"op\":\"blocks\",\"blocks\":[[0,0,0,\"glowstone\"]]}]}";
        var at = h.tool("build", glow);
        assertEquals(1, at.get("changed").getAsInt(), at.toString());
        assertEquals("glowstone", h.tool("read_region", "{\"region\":[3,-58,2,3,-58,2]}")
                .getAsJsonObject("counts").keySet().iterator().next());
        // Once home is unmarked, the same build is refused because @home no longer resolves.
        h.console("as Alex /aibuilder unmark home");
        assertTrue(h.tool("build", glow).get("error").getAsString().contains("unknown marker"));
    }

    @Test
    void blockInfoNamesUnknownAndSearch() {
        // A name with a valid property passes, a near miss is refused with a closest suggestion,
        // and search matches part of a name.
        JsonObject stairs = h.tool("block_info", "{\"name\":\"oak_stairs[facing=east]\"}");
        assertTrue(stairs.get("valid").getAsBoolean());
        assertTrue(stairs.getAsJsonObject("properties").has("facing"));
        JsonObject unknown = h.tool("block_info", "{\"name\":\"oak_stair\"}");
        assertFalse(unknown.get("valid").getAsBoolean());
        assertTrue(unknown.get("closest").toString().contains("oak_stairs"));
        assertTrue(h.tool("block_info", "{\"search\":\"lantern\"}").get("matches").toString().contains("sea_lantern"));
    }

    @Test
    void readRegionModes() {
        // The 4 x 10 x 4 box holds 64 non-air blocks, four full 4 x 4 layers from y -64 to -61, so
        // the surface is at -61.
        JsonObject summary = h.tool("read_region", "{\"region\":[20,-64,20,23,-55,23],\"heightmap\":true}");
        assertEquals(64, summary.get("non_air").getAsInt());
        assertEquals("[-61,-61]", summary.get("surface_y").toString());
        assertTrue(summary.has("heightmap_rows_z"));
        JsonObject full = h.tool("read_region", "{\"region\":[20,-62,20,21,-61,21],\"mode\":\"full\"}");
        assertTrue(full.get("palette").toString().contains("grass_block"), full.toString());
        // A misspelled mode is an error rather than a fallback to some default.
        assertTrue(h.tool("read_region", "{\"region\":[0,0,0,1,1,1],\"mode\":\"fulll\"}").has("error"));
    }

    @Test
    void checkRegionFindsFloatingSand() {
        // The sand sits at y -58 with air at -59 and -60 above the grass at -61, so the falling
        // check reports exactly that block; a misspelled check name errors.
        h.tool("set_blocks", "{\"blocks\":[[30,-58,30,\"sand\"]]}");
        JsonObject found = h.tool("check_region", "{\"region\":[29,-61,29,31,-57,31],\"checks\":\"falling\"}");
        assertEquals("[[30,-58,30]]", found.getAsJsonArray("issues").get(0).getAsJsonObject().get("at").toString());
        assertTrue(h.tool("check_region", "{\"region\":[29,-61,29,31,-57,31],\"checks\":\"floatin\"}").has("error"));
    }

    @Test
    void renderRegionGivesPng() throws Exception {
        // Over REST the image comes as base64 text in png_base64; decoding and parsing it proves
        // it is a real PNG wider and taller than 16 pixels.
        var r = JsonParser.parseString(h.authed("POST", "/api/render_region",
                "{\"region\":[40,-63,40,47,-61,47],\"view\":\"iso\"}").body()).getAsJsonObject();
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(r.get("png_base64").getAsString())));
        assertTrue(png.getWidth() > 16 && png.getHeight() > 16);
        // A top view given a corner is refused.
        assertTrue(h.tool("render_region", "{\"region\":[0,0,0,1,1,1],\"view\":\"top\",\"corner\":\"ne\"}").has("error"));
    }

    @Test
    void statsCommandCountsCalls() {
        // Counters are cleared first because another test in this class also calls block_info, and
        // tests run in no fixed order.
        h.console("/aibuilder stats reset");
        h.tool("block_info", "{\"name\":\"stone\"}");
        h.tool("block_info", "{\"name\":\"dirt\"}");
        List<String> rows = h.console("/aibuilder stats");
        assertTrue(rows.get(0).startsWith("block_info: 2 calls"), rows.toString());
        // An unknown stats argument gets the usage line.
        assertTrue(h.console("/aibuilder stats now").get(0).startsWith("Usage"));
    }
}
