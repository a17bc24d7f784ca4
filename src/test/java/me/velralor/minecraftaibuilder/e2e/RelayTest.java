/*
 * Drives the plugin through its relay link from the panel side. ok and error send a request line,
 * assert status 200 or 400 and unwrap the body, and event polls the received frames until one
 * matches. Review is on, so each build returns a draft; applied approves it and waits for that
 * job's end frame, whose job object carries the history id. All tests share one server, panel and
 * world, each in its own x range, and the restart test swaps the static panel for a new one.
 */
package me.velralor.minecraftaibuilder.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.panel.PanelServer;

/** The plugin's link to its panel, driven from the panel stand-in: tools, history, drafts, promote, restarts. */
class RelayTest {

    static final String TOKEN = "relay-token";
    static PanelServer panel;
    static Path store;
    static Harness h;

    @BeforeAll
    static void start() throws Exception {
        store = Files.createTempDirectory("aibuilder-panel");
        panel = PanelServer.start(0, TOKEN, false, store);
        // One 10x10 layer a tick keeps the job in panelRestart running while the panel comes back.
        h = Harness.start("1.20.4", relay(panel, TOKEN) + "review:\n  enabled: true\nlimits:\n  blocks-per-tick: 100\n");
        // Tests start only after the plugin's hello frame has arrived, so the link is up before
        // anything is sent.
        event(panel, e -> e.get("t").getAsString().equals("hello"));
    }

    @AfterAll
    static void stop() {
        h.close();
        panel.stop();
    }

    static String relay(PanelServer p, String token) {
        // Builds the relay section of config.yml; the token may differ from the panel's, which
        // RelayTokenTest uses to provoke a refusal.
        return "relay:\n  url: \"ws://127.0.0.1:" + p.port() + "\"\n  token: \"" + token + "\"\n";
    }

    /** The reply body of a request that must succeed. */
    static JsonObject ok(PanelServer p, String line) {
        JsonObject r = p.send(line);
        assertEquals(200, r.get("status").getAsInt(), r.toString());
        return r.getAsJsonObject("body");
    }

    static String error(PanelServer p, String line) {
        JsonObject r = p.send(line);
        assertEquals(400, r.get("status").getAsInt(), r.toString());
        return r.getAsJsonObject("body").get("error").getAsString();
    }

    /** The first frame the panel got that matches, waiting up to 20 s for it. */
    static JsonObject event(PanelServer p, Predicate<JsonObject> match) throws InterruptedException {
        // Each pass scans every frame received so far, so a frame that arrived before the call
        // still matches; callers pick predicates keyed to ids unique to their own job or draft.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (JsonObject e : p.events()) if (match.test(e)) return e;
        }
        throw new AssertionError("no such frame among " + p.events());
    }

    static Predicate<JsonObject> job(String event, String key, String value) {
        // Fields are compared as strings, so a number such as total 8000 is matched by passing
        // "8000".
        return e -> e.has("job") && e.get("event").getAsString().equals(event)
                && e.getAsJsonObject("job").has(key) && e.getAsJsonObject("job").get(key).getAsString().equals(value);
    }

    static void png(String base64) throws Exception {
        assertTrue(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64))).getWidth() > 16);
    }

    static JsonObject build(String fill) {
        return ok(panel, "api build {\"ops\":[{\"op\":\"fill\"," + fill + "}]}");
    }

    /** Builds a draft, approves it and returns the approval's ended job. */
    static JsonObject applied(String fill) throws InterruptedException {
        String job = ok(panel, "draft approve " + build(fill).get("draft").getAsString()).get("job").getAsString();
        return event(panel, job("job.end", "id", job)).getAsJsonObject("job");
    }

    @Test
    void helloAndJobEvents() throws Exception {
        // The hello frame is the first one recorded, and it reports the version and whether
        // history and review are on.
        JsonObject hello = panel.events().get(0);
        assertEquals("hello", hello.get("t").getAsString());
        assertEquals("1.20.4", hello.get("minecraft").getAsString());
        assertTrue(hello.get("history").getAsBoolean() && hello.get("review").getAsBoolean(), hello.toString());
        String draft = build("\"region\":[0,-60,0,2,-59,2],\"pattern\":\"stone\"").get("draft").getAsString();
        // The build runs as a job tagged with its draft id; that job's id then finds the start and
        // progress frames, and the 3 x 2 x 3 region gives 18 processed.
        String job = event(panel, job("job.end", "draft", draft)).getAsJsonObject("job").get("id").getAsString();
        event(panel, job("job.start", "id", job));
        assertEquals(18, event(panel, job("job.progress", "id", job)).getAsJsonObject("job").get("processed").getAsInt());
        ok(panel, "draft reject " + draft);
    }

    @Test
    void toolsThroughMcpAndApi() {
        // The tool result travels as JSON text inside the RPC reply, so its quotes arrive escaped,
        // hence the backslash before the colon; the 2 x 2 top layer is 4 grass.
        JsonObject rpc = ok(panel, "mcp {\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":"
                + "\"read_region\",\"arguments\":{\"region\":[0,-61,0,1,-61,1]}}}");
        assertTrue(rpc.getAsJsonObject("result").toString().contains("grass_block\\\":4"), rpc.toString());
        // The two layers under the grass, 2 x 2 x 2, read back as 8 dirt.
        JsonObject api = ok(panel, "api read_region {\"region\":[0,-63,0,1,-62,1]}");
        assertEquals(8, api.getAsJsonObject("counts").get("dirt").getAsInt(), api.toString());
        // A frame with an unknown t is answered with a 400 error that names it.
        assertEquals("unknown frame type 'frob'", error(panel, "{\"t\":\"frob\"}"));
    }

    @Test
    void historyListGetRenderBlocksAndRevert() throws Exception {
        // The 3 x 1 x 3 fill records 9 changes in its history entry.
        String id = applied("\"region\":[20,-60,0,22,-60,2],\"pattern\":\"stone\"").get("history").getAsString();
        assertEquals(id, ok(panel, "history list 1").getAsJsonArray("entries").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(9, ok(panel, "history get " + id).getAsJsonArray("changes").size());
        png(ok(panel, "history render " + id + " iso").get("after").getAsString());
        assertTrue(ok(panel, "history blocks " + id).get("palette").toString().contains("stone"));
        assertEquals("no history entry 'h0'", error(panel, "history get h0"));

        // A later edit over one of its blocks is a conflict: kept without force, undone with it.
        applied("\"region\":[20,-60,0,20,-60,0],\"pattern\":\"glass\"");
        // Glass overwrote only (20,-60,0), so that block counts as one conflict and stays, while
        // the other 8 are reverted.
        JsonObject revert = ok(panel, "history revert " + id);
        assertEquals(1, revert.get("conflicts").getAsInt());
        assertEquals(8, revert.get("blocks").getAsInt());
        event(panel, job("job.end", "id", revert.get("job").getAsString()));
        assertTrue(h.block(20, -60, 0).contains("glass") && h.block(21, -60, 0).contains("air"));
        // Reverting the same entry again with force also takes back the conflicting block.
        event(panel, job("job.end", "id", ok(panel, "history revert " + id + " force").get("job").getAsString()));
        assertTrue(h.block(20, -60, 0).contains("air"));
    }

    @Test
    void draftListGetRenderBlocksReject() throws Exception {
        // A 2 x 1 x 2 glass fill, so the draft's first entry adds 4 blocks.
        String id = build("\"region\":[30,-60,0,31,-60,1],\"pattern\":\"glass\"").get("draft").getAsString();
        JsonObject listed = ok(panel, "draft list").getAsJsonArray("drafts").get(0).getAsJsonObject();
        assertEquals(id + " open", listed.get("id").getAsString() + " " + listed.get("status").getAsString());
        assertEquals(4, ok(panel, "draft get " + id).getAsJsonArray("entries").get(0).getAsJsonObject().get("added").getAsInt());
        png(ok(panel, "draft render " + id).get("after").getAsString());
        assertTrue(ok(panel, "draft blocks " + id).get("palette").toString().contains("glass"));
        assertEquals("rejected", ok(panel, "draft reject " + id).get("status").getAsString());
        // A rejected draft cannot be approved afterwards, and its glass never reached the world.
        assertEquals("draft " + id + " is already rejected", error(panel, "draft approve " + id));
        assertTrue(h.block(30, -60, 0).contains("air"));
    }

    @Test
    void promoteExportsAndImportsAsDraft() throws Exception {
        // The export box runs from y -63 to -61, covering 4 x 3 x 4 blocks of ground.
        assertEquals("[40,-63,0,43,-61,3]", ok(panel, "export world 40 -63 0 43 -61 3").get("box").toString());
        // The import puts the copy's low corner at (40,-55,0), 8 blocks higher. The grass layer
        // from -61 lands at -53 and the dirt from -63 at -55, as checked after approval.
        JsonObject imported = ok(panel, "import world 40 -55 0 copied ground");
        assertEquals("done", imported.get("status").getAsString(), imported.toString());
        String job = ok(panel, "draft approve " + imported.get("draft").getAsString()).get("job").getAsString();
        event(panel, job("job.end", "id", job));
        assertTrue(h.block(43, -53, 3).contains("grass_block") && h.block(40, -55, 0).contains("dirt"));
        // A box of three numbers instead of six is refused.
        assertEquals("box must be [x1,y1,z1,x2,y2,z2]", error(panel, "draft export {\"world\":\"world\",\"box\":[1,2,3]}"));
    }

    @Test
    void panelRestartReconnectsAndReplays() throws Exception {
        String draft = build("\"region\":[50,-60,0,50,-60,0],\"pattern\":\"stone\"").get("draft").getAsString();
        // The region is 10 x 80 x 10 (y -60..19), 8000 blocks; at 100 a tick the job takes 80
        // ticks, and its start frame is found by that total.
        panel.request("api build {\"ops\":[{\"op\":\"fill\",\"region\":[50,-60,10,59,19,19],\"pattern\":\"stone\"}]}");
        String job = event(panel, job("job.start", "total", "8000")).getAsJsonObject("job").get("id").getAsString();
        // The new panel reuses the old port, which is the address in the plugin's relay.url.
        int port = panel.port();
        panel.stop();
        panel = PanelServer.start(port, TOKEN, false, store);
        // The client retries 1 s after the close.
        event(panel, e -> e.get("t").getAsString().equals("hello"));
        // The new panel's frame list starts empty, so its first frame must be the fresh hello.
        assertEquals("hello", panel.events().get(0).get("t").getAsString(), panel.events().toString());
        // After reconnecting, the plugin announces the still-running job again with a job.start
        // frame.
        assertEquals("running", event(panel, job("job.start", "id", job)).getAsJsonObject("job").get("status").getAsString());
        // One edit: the draft as it stood, before the running job joins it.
        event(panel, e -> e.has("draft") && e.getAsJsonObject("draft").get("id").getAsString().equals(draft)
                && e.getAsJsonObject("draft").get("edits").getAsInt() == 1);
        event(panel, job("job.end", "id", job));
        ok(panel, "draft reject " + draft);
    }
}
