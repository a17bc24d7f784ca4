/*
 * Starts a panel with one token and a server configured with another, then polls the plugin's
 * relay status for up to 10 seconds until it mentions relay.token. The relay is a private field
 * reached by reflection and status is looked up by name, so renaming either breaks the test.
 */
package me.velralor.minecraftaibuilder.e2e;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.panel.PanelServer;

/** A relay.token the panel does not know: its own server, since the refusal holds off retries for a minute. */
class RelayTokenTest {

    @Test
    void wrongTokenIsReported() throws Exception {
        PanelServer panel = PanelServer.start(0, RelayTest.TOKEN, false, Files.createTempDirectory("aibuilder-panel"));
        try (Harness h = Harness.start("1.20.4", RelayTest.relay(panel, "not-the-token"))) {
            Object plugin = h.server.plugin("MinecraftAIBuilder");
            var field = plugin.getClass().getDeclaredField("relay");
            field.setAccessible(true);
            Object relay = field.get(plugin);
            String status = "";
            for (long end = System.currentTimeMillis() + 10_000; !status.contains("relay.token") && System.currentTimeMillis() < end; Thread.sleep(50))
                status = (String) relay.getClass().getMethod("status").invoke(relay);
            assertTrue(status.endsWith("the panel rejected relay.token"), status);
        } finally {
            // The harness closes first through try-with-resources, then the panel stops even if
            // the test failed.
            panel.stop();
        }
    }
}
