/*
 * Drives the post-build tools end to end against one Harness server on 1.20.4 with a
 * 100-blocks-per-tick limit and a player named Alex. Every test shares that world, so each one
 * works in its own area. settle turns a job reply into its final answer by polling job_status, and
 * build wraps the build tool with it, so later assertions see finished work. The history test
 * reads the plugin's index file in the harness directory after a build.
 */
package me.velralor.minecraftaibuilder.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.bukkit.StandInPlayer;

/** The tools used after a build (job_status, undo, decorate, save_blueprint, tell) and the history builds leave. */
class AfterBuildTest {

    /**
     * Started once for the class and closed after all tests.
     */
    static Harness h;

    @BeforeAll
    static void start() throws Exception {
        // One 10x10 layer a tick and a one-second wait, so a 60-layer fill answers "running".
        h = Harness.start("1.20.4", "limits:\n  blocks-per-tick: 100\n  job-wait-seconds: 1\n");
        // Alex stands at (0.5, -60, 0.5) in "world" and is the player the tell test expects to
        // receive messages.
        h.server.addPlayer("Alex", "world", 0.5, -60, 0.5);
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Polls job_status while the answer is "running"; the last answer. */
    static JsonObject settle(JsonObject r) throws InterruptedException {
        // A reply without a job id is already final and comes back unchanged.
        if (!r.has("job")) return r;
        String ask = "{\"job\":\"" + r.get("job").getAsString() + "\"}";
        // A one-element array lets the lambda keep each poll's reply, since a local captured by a
        // lambda must be effectively final.
        JsonObject[] last = {r};
        // Each check calls job_status again and stops at any status other than running, such as
        // done or failed.
        Harness.waitUntil(() -> !(last[0] = h.tool("job_status", ask)).get("status").getAsString().equals("running"));
        return last[0];
    }

    static JsonObject build(String ops) throws InterruptedException {
        return settle(h.tool("build", "{\"ops\":" + ops + "}"));
    }

    @Test
    void jobStatusFollowsARunningBuild() throws Exception {
        JsonObject r = h.tool("build", "{\"ops\":[{\"op\":\"fill\",\"region\":[0,-60,20,9,-1,29],\"pattern\":\"stone\"}]}");
        assertEquals("running", r.get("status").getAsString(), r.toString());
        JsonObject done = settle(r);
        assertEquals("done", done.get("status").getAsString(), done.toString());
        // The region spans 10 x 60 y levels x 10 = 6000 blocks.
        assertEquals(6000, done.get("changed").getAsInt());
        assertEquals("minecraft:stone", h.block(9, -1, 29));
        // An unknown job id answers with an error rather than a status.
        assertEquals("unknown job j999", h.tool("job_status", "{\"job\":\"j999\"}").get("error").getAsString());
    }

    @Test
    void undoTakesBackTheLastBuilds() throws Exception {
        build("[{\"op\":\"blocks\",\"blocks\":[[5,-60,5,\"obsidian\"]]}]");
        build("[{\"op\":\"blocks\",\"blocks\":[[5,-59,5,\"obsidian\"]]}]");
        assertEquals("minecraft:obsidian", h.block(5, -59, 5));
        // Each direct build counts as one undo step, so two steps take back both obsidian blocks.
        assertEquals(2, h.tool("undo", "{\"steps\":2}").get("undone").getAsInt());
        assertEquals("minecraft:air", h.block(5, -60, 5));
        assertEquals("minecraft:air", h.block(5, -59, 5));
        // A step count of 0 is refused, and the error names the allowed range.
        assertTrue(h.tool("undo", "{\"steps\":0}").get("error").getAsString().contains("between 1 and 50"));
    }

    @Test
    void decorateSetsSignChestFrameAndStandThenRemoves() throws Exception {
        build("[{\"op\":\"blocks\",\"blocks\":[[30,-60,0,\"oak_sign\"],[31,-60,0,\"chest\"],[32,-60,0,\"stone\"]]}]");
        // Items are offsets from the origin: the sign and chest already stand at x 30 and 31, the
        // frame hangs at z 1 on the south side of the stone at x 32, and the stand goes at x 34.
        JsonObject d = h.tool("decorate", "{\"origin\":[30,-60,0],\"items\":[{\"at\":[0,0,0],\"text\":[\"Welcome\",\"home\"]},"
                + "{\"at\":[1,0,0],\"contents\":{\"bread\":70}},{\"at\":[2,0,1],\"frame\":\"map\",\"facing\":\"south\"},"
                + "{\"at\":[4,0,0],\"stand\":{\"head\":\"iron_helmet\",\"arms\":true}}]}");
        // Text and contents change existing blocks and count as set; the frame and the stand are
        // new entities and count as spawned.
        assertEquals("{\"set\":2,\"spawned\":2}", d.toString());
        World w = h.server.world("world");
        assertEquals("home", ((Sign) w.getBlockAt(30, -60, 0).getState()).getLine(1));
        Inventory chest = ((InventoryHolder) w.getBlockAt(31, -60, 0).getState()).getInventory();
        // 70 bread fills slot 0 to a stack of 64 and spills the remaining 6 into slot 1.
        assertEquals(List.of(Material.BREAD, 64, 6), List.of(chest.getItem(0).getType(), chest.getItem(0).getAmount(),
                chest.getItem(1).getAmount()));
        ItemFrame frame = (ItemFrame) w.getEntities().stream().filter(e -> e instanceof ItemFrame).findFirst().orElseThrow();
        assertEquals(List.of(BlockFace.SOUTH, Material.MAP), List.of(frame.getFacing(), frame.getItem().getType()));
        ArmorStand stand = (ArmorStand) w.getEntities().stream().filter(e -> e instanceof ArmorStand).findFirst().orElseThrow();
        assertEquals(Material.IRON_HELMET, stand.getEquipment().getHelmet().getType());
        assertTrue(stand.hasArms());

        // The removal box from x 30 to 34 and z 0 to 1 covers both entities, and afterwards the
        // world holds none.
        assertEquals(2, h.tool("decorate", "{\"remove\":[30,-60,0,34,-60,1]}").get("removed").getAsInt());
        assertEquals(List.of(), w.getEntities());
        assertTrue(h.tool("decorate", "{\"items\":[{\"at\":[30,-60,0],\"text\":[\"Hi\"],\"facing\":\"north\"}]}")
                .get("error").getAsString().contains("\"facing\" only goes with frame"));
    }

    @Test
    void savedBlueprintPastesByName() throws Exception {
        build("[{\"op\":\"fill\",\"region\":[40,-60,0,41,-59,1],\"pattern\":\"bricks\"},"
                + "{\"op\":\"blocks\",\"blocks\":[[40,-60,0,\"obsidian\"]]}]");
        JsonObject saved = h.tool("save_blueprint", "{\"name\":\"hut\",\"region\":[40,-60,0,41,-59,1]}");
        // The 2x2x2 region holds 8 blocks: seven bricks and the obsidian that replaced one of
        // them.
        assertEquals("{\"saved\":\"hut\",\"size\":\"2x2x2\",\"blocks\":8}", saved.toString());
        // Pasting at x 50 shifts each block 10 along x, so the obsidian at (40,-60,0) lands at
        // (50,-60,0) and the brick at (41,-59,1) lands at (51,-59,1).
        assertEquals(8, build("[{\"op\":\"paste\",\"origin\":[50,-60,0],\"name\":\"hut\"}]").get("changed").getAsInt());
        assertEquals("minecraft:obsidian", h.block(50, -60, 0));
        assertEquals("minecraft:bricks", h.block(51, -59, 1));
        // A name with a space or a capital letter is refused.
        assertTrue(h.tool("save_blueprint", "{\"name\":\"My Hut\",\"region\":[40,-60,0,41,-59,1]}")
                .get("error").getAsString().startsWith("name must be 1-40"));
    }

    @Test
    void tellMessagesAndTeleportsToAFreeSpot() {
        JsonObject t = h.tool("tell", "{\"message\":\"Done! Look north.\",\"teleport\":[60,-61,60]}");
        // told lists the players who received the message, here the one player added at start.
        assertEquals("[\"Alex\"]", t.get("told").toString());
        StandInPlayer alex = (StandInPlayer) h.server.getPlayerExact("Alex");
        // The last message Alex received carries the [AIBuilder] prefix.
        assertEquals("[AIBuilder] Done! Look north.", alex.messages().get(alex.messages().size() - 1));
        Location l = alex.getLocation();
        // The grass block at the target pushes the feet one block up.
        assertEquals(List.of(60.5, -60.0, 60.5), List.of(l.getX(), l.getY(), l.getZ()));
        // A message of only spaces counts as empty.
        assertEquals("message is empty", h.tool("tell", "{\"message\":\"  \"}").get("error").getAsString());
    }

    @Test
    void everyDirectBuildLeavesAHistoryEntry() throws Exception {
        // A JSON-lines index with one entry per recorded build, under the plugin's history folder.
        Path index = h.dir.resolve("plugins/MinecraftAIBuilder/history/index.jsonl");
        build("[{\"op\":\"blocks\",\"blocks\":[[70,-60,0,\"glowstone\"]]}]");
        List<String> lines = Files.readAllLines(index);
        String last = lines.get(lines.size() - 1);
        assertTrue(last.contains("\"tool\":\"build\"") && last.contains("\"added\":1"), last);
        // The id is cut from character 7 up to the next quote, so this relies on each entry
        // opening with a 7-character prefix before its id value; the diff file next to the index
        // is named after that id.
        String id = last.substring(7, last.indexOf('"', 7));
        assertTrue(Files.exists(index.resolveSibling(id + ".diff.gz")), id);
        // A build refused before it starts records nothing.
        build("[{\"op\":\"blocks\",\"blocks\":[[70,-60,0,\"glowstonee\"]]}]");
        assertEquals(lines.size(), Files.readAllLines(index).size());
    }
}
