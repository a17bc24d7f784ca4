/*
 * Pairs a server that keeps one history entry with a panel that stores uploads under store. It
 * shows that entries reach the panel and that a revert still works after the server has pruned the
 * entry. archived is the shared step: build, read the newest id from the panel, and wait for that
 * id's uploaded frame.
 */
package me.velralor.minecraftaibuilder.e2e;

import static me.velralor.minecraftaibuilder.e2e.RelayTest.error;
import static me.velralor.minecraftaibuilder.e2e.RelayTest.event;
import static me.velralor.minecraftaibuilder.e2e.RelayTest.job;
import static me.velralor.minecraftaibuilder.e2e.RelayTest.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.panel.PanelServer;

/** A panel that archives history: uploads on welcome, and reverts of entries the server has pruned. */
class RelayArchiveTest {

    static PanelServer panel;
    static Path store;
    static Harness h;

    @BeforeAll
    static void start() throws Exception {
        store = Files.createTempDirectory("aibuilder-archive");
        panel = PanelServer.start(0, RelayTest.TOKEN, true, store);
        // keep: 1 means each new build pushes the previous entry out of the server's own history.
        h = Harness.start("1.20.4", RelayTest.relay(panel, RelayTest.TOKEN) + "history:\n  keep: 1\n");
        event(panel, e -> e.get("t").getAsString().equals("hello"));
    }

    @AfterAll
    static void stop() {
        h.close();
        panel.stop();
    }

    /** Builds directly and waits until the panel holds the new history entry; its id. */
    static String archived(String region) throws InterruptedException {
        h.tool("build", "{\"ops\":[{\"op\":\"fill\",\"region\":" + region + ",\"pattern\":\"stone\"}]}");
        String id = ok(panel, "history list 1").getAsJsonArray("entries").get(0).getAsJsonObject().get("id").getAsString();
        event(panel, e -> e.get("t").getAsString().equals("uploaded") && e.get("entry").getAsString().equals(id));
        return id;
    }

    @Test
    void welcomeWithArchiveUploadsEachEntry() throws Exception {
        String id = archived("[0,-60,0,1,-60,1]");
        // Each of these files must exist and be non-empty in the entry's folder; the 2 x 1 x 2
        // fill adds 4 blocks, as detail.json records.
        for (String file : new String[] {"diff.gz", "blocks.gz", "render.gz", "detail.json"})
            assertTrue(Files.size(store.resolve(id).resolve(file)) > 0, file);
        assertTrue(Files.readString(store.resolve(id).resolve("detail.json")).contains("\"added\":4"));
    }

    @Test
    void revertOfArchivedEntry() throws Exception {
        String id = archived("[10,-60,0,11,-60,1]");
        archived("[20,-60,0,20,-60,0]");
        // The second build pruned the first entry, so get fails, while the revert below still
        // finds all 4 of its blocks.
        assertEquals("no history entry '" + id + "'", error(panel, "history get " + id));
        JsonObject revert = ok(panel, "history revert " + id);
        assertEquals(4, revert.get("blocks").getAsInt(), revert.toString());
        event(panel, job("job.end", "id", revert.get("job").getAsString()));
        assertTrue(h.block(10, -60, 0).contains("air"));
    }
}
