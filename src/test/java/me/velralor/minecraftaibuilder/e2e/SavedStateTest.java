/*
 * Starts the plugin over saved files placed in its folder and checks what survives. A marker with
 * a non-number coordinate is dropped while the others load. An unparseable markers file keeps its
 * text under a .broken name. A draft with an unrecognised status is left out of the list.
 */
package me.velralor.minecraftaibuilder.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Markers and drafts that an earlier run saved, read back when the plugin starts. */
class SavedStateTest {

    @Test
    void markersSkipABadEntryAndKeepAnUnreadableFile() throws Exception {
        try (Harness h = Harness.start("1.20.4", "", Map.of("markers.json",
                "{\"world\":{\"home\":[1,-60,2],\"gate\":[1,\"x\",2]}}"))) {
            // Only "home" survives, because "gate" has the string "x" as its y coordinate.
            assertEquals("{\"home\":[1,-60,2]}", h.tool("get_context", "{}").getAsJsonObject("markers").toString());
        }
        try (Harness h = Harness.start("1.20.4", "", Map.of("markers.json", "{\"world\":"))) {
            h.server.addPlayer("Alex", "world", 0.5, -60, 0.5);
            h.console("as Alex /aibuilder mark home");
            // The unreadable text is kept unchanged under the .broken name.
            assertEquals("{\"world\":", Files.readString(h.dir.resolve("plugins/MinecraftAIBuilder/markers.json.broken")));
        }
    }

    @Test
    void draftWithAnUnknownStatusIsSkipped() throws Exception {
        try (Harness h = Harness.start("1.20.4", "review:\n  enabled: true\n", Map.of(
                "drafts/d1.json", "{\"id\":\"d1\",\"world\":\"world\",\"created\":1,\"status\":\"OPEN\",\"entries\":[]}",
                "drafts/d2.json", "{\"id\":\"d2\",\"world\":\"world\",\"created\":2,\"status\":\"PENDING\",\"entries\":[]}"))) {
            // Only d1 is listed, since d2's PENDING status is not one the plugin reads.
            assertEquals("[d1 in world: 0 edits, +0 -0 ~0]", h.console("/aibuilder draft").toString());
        }
    }
}
