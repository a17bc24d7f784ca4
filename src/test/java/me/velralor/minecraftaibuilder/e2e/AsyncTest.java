package me.velralor.minecraftaibuilder.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** The WorldEdit 7 stand-in registered as FastAsyncWorldEdit: builds run on a worker thread. */
class AsyncTest {

    /**
     * A 3x3x3 stone fill from y -60 to -58, 27 blocks.
     */
    static final String FILL = "{\"ops\":[{\"op\":\"fill\",\"region\":[0,-60,0,2,-58,2],\"pattern\":\"stone\"}]}";

    @Test
    void buildLandsFromAWorker() throws Exception {
        try (Harness h = Harness.start("1.20.4", "", "FastAsyncWorldEdit=WorldEdit")) {
            assertTrue(h.tool("get_context", "{}").get("bridge").getAsString().startsWith("FastAsyncWorldEdit"));
            // On this bridge the build answers directly with its change count, with no job id to
            // poll.
            assertEquals("{\"changed\":27}", h.tool("build", FILL).toString());
            assertEquals("minecraft:stone", h.block(2, -58, 2));
        }
    }

    @Test
    void draftIsRefused() throws Exception {
        try (Harness h = Harness.start("1.20.4", "review:\n  enabled: true\n", "FastAsyncWorldEdit=WorldEdit")) {
            JsonObject r = h.tool("build", FILL);
            assertTrue(r.get("error").getAsString().startsWith("drafts need WorldEdit"), r.toString());
            // The fill's first corner stays air.
            assertEquals("minecraft:air", h.block(0, -60, 0));
        }
    }
}
