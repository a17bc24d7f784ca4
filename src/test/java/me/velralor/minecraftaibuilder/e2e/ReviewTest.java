/*
 * Runs with review on, where a build returns a draft id instead of changing the world, and follows
 * drafts through the agent's tools and the console command. read shows what the agent sees, drafts
 * included, while h.block shows the world itself, and the tests compare the two. Approval finishes
 * in the background, so tests poll with waitUntil for blocks or console replies.
 */
package me.velralor.minecraftaibuilder.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.bukkit.StandInSender;

/** Review mode: builds become drafts that /aibuilder draft approves or rejects. */
class ReviewTest {

    static Harness h;

    @BeforeAll
    static void start() throws Exception {
        // The fewest reads a tick, so an approval's read of a large draft takes many ticks.
        h = Harness.start("1.20.4", "review:\n  enabled: true\nhistory:\n  reads-per-tick: 1024\n");
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    static JsonObject place(int x, String block) {
        // Places one block at (x,-60,0); each test uses its own x.
        return h.tool("build", "{\"ops\":[{\"op\":\"blocks\",\"blocks\":[[" + x + ",-60,0,\"" + block + "\"]]}]}");
    }

    /** One block as the agent reads it, draft included. */
    static String read(int x) {
        // A one-block region has a single count, so the first key is that block's name.
        return h.tool("read_region", "{\"region\":[" + x + ",-60,0," + x + ",-60,0]}").getAsJsonObject("counts")
                .keySet().iterator().next();
    }

    @Test
    void draftShowsInReadsUndoesAndLandsOnApprove() throws Exception {
        JsonObject first = place(0, "glowstone");
        // placed is false because the block went into a draft instead of the world.
        assertFalse(first.get("placed").getAsBoolean(), first.toString());
        String id = first.get("draft").getAsString();
        // A second build while a draft is open joins the same draft.
        assertEquals(id, place(1, "obsidian").get("draft").getAsString());
        assertEquals("minecraft:air", h.block(0, -60, 0));
        assertEquals("glowstone", read(0));
        assertEquals("obsidian", read(1));

        // undo takes back the latest edit, the obsidian, and leaves only glowstone in the draft.
        assertEquals(1, h.tool("undo", "{}").get("undone").getAsInt());
        assertEquals("air", read(1));

        // Approval runs off the main thread and replies later.
        h.console("/aibuilder draft approve " + id);
        Harness.waitUntil(() -> h.block(0, -60, 0).equals("minecraft:glowstone"));
        // The undone obsidian does not land on approval.
        assertEquals("minecraft:air", h.block(1, -60, 0));
    }

    @Test
    void secondApprovalWhileTheFirstAppliesIsRefused() throws Exception {
        // Corners 40 blocks apart: the approval reads one 40x40 layer a tick, 30 ticks in all.
        String id = h.tool("build", "{\"ops\":[{\"op\":\"blocks\",\"blocks\":[[40,-60,0,\"glowstone\"],"
                + "[79,-31,39,\"glowstone\"]]}]}").get("draft").getAsString();
        var console = (StandInSender) h.server.getConsoleSender();
        // Only replies after this count are examined, since earlier tests also wrote to the
        // console.
        int before = console.messages().size();
        h.console("/aibuilder draft approve " + id);
        h.console("/aibuilder draft approve " + id);
        // The replies can come later, so the test waits for two new messages before checking that
        // exactly one approval started.
        Harness.waitUntil(() -> console.messages().size() >= before + 2);
        List<String> replies = console.messages().subList(before, before + 2);
        assertEquals(1, replies.stream().filter(r -> r.startsWith("Approved draft " + id)).count(), replies.toString());
        assertTrue(replies.contains("draft " + id + " is already being approved"), replies.toString());
        // Waiting for the far corner lets this approval finish before the next test.
        Harness.waitUntil(() -> h.block(79, -31, 39).equals("minecraft:glowstone"));
    }

    @Test
    void rejectedDraftIsDropped() {
        String id = place(5, "glowstone").get("draft").getAsString();
        // Rejecting drops the draft: reads fall back to the world's air, and no open drafts
        // remain.
        assertTrue(h.console("/aibuilder draft reject " + id).get(0).startsWith("Rejected draft " + id));
        assertEquals("air", read(5));
        assertEquals("[No open drafts.]", h.console("/aibuilder draft").toString());
        // decorate is refused outright while review is on.
        assertTrue(h.tool("decorate", "{\"remove\":[0,-60,0,1,-60,1]}").get("error").getAsString()
                .startsWith("decorate is off while review is on"));
    }
}
