/*
 * Runs every build op through the build tool's ops list and through its own single-op tool, on one
 * shared Harness whose safety.blueprint-dirs allows a temporary folder. Results are read back with
 * block lookups or read_region counts, and each test works in its own z band so earlier writes do
 * not disturb later counts. ok and build fail the test on any error or status field, fails expects
 * an error containing a given text, and count turns read_region's per-type counts into a number.
 * The error cases pin the exact wording of validation messages.
 */
package me.velralor.minecraftaibuilder.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Every build op through the build tool and its single-op tool, read back from the world. */
class BuildOpsTest {

    static Harness h;
    /**
     * Temporary directory listed in safety.blueprint-dirs, where the paste test writes its JSON
     * and .schem files.
     */
    static Path blueprints;

    @BeforeAll
    static void start() throws Exception {
        blueprints = Files.createTempDirectory("aibuilder-blueprints");
        h = Harness.start("1.20.4", "safety:\n  blueprint-dirs: [\"" + blueprints + "\"]\n");
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    static JsonObject ok(String tool, String args) {
        JsonObject r = h.tool(tool, args);
        // A status field marks a job reply, such as a failed one, so ok accepts only plain replies
        // with neither field.
        assertFalse(r.has("error") || r.has("status"), r.toString());
        return r;
    }

    static JsonObject build(String ops) {
        return ok("build", "{\"ops\":[" + ops + "]}");
    }

    static void fails(String part, String tool, String args) {
        JsonObject r = h.tool(tool, args);
        assertTrue(r.has("error") && r.get("error").getAsString().contains(part), r.toString());
    }

    /** How many blocks of a type read_region counts in a region. */
    static int count(String type, String region) {
        JsonObject counts = h.tool("read_region", "{\"region\":[" + region + "]}").getAsJsonObject("counts");
        // A type that read_region does not list counts as zero.
        return counts.has(type) ? counts.get(type).getAsInt() : 0;
    }

    @Test
    void fillWallsAndOutline() {
        build("{\"op\":\"fill\",\"region\":[0,-60,0,4,-58,4],\"pattern\":\"stone\",\"mode\":\"walls\"},"
                + "{\"op\":\"fill\",\"region\":[10,-60,0,14,-58,4],\"pattern\":\"oak_planks\",\"mode\":\"outline\"},"
                + "{\"op\":\"fill\",\"region\":[20,-60,0,21,-59,1],\"pattern\":\"50%glass,50%bricks\"},"
                + "{\"op\":\"walls\",\"region\":[30,-60,0,32,-60,2],\"pattern\":\"bricks\"},"
                + "{\"op\":\"outline\",\"region\":[40,-60,0,42,-58,2],\"pattern\":\"sand\"}");
        // Walls leave out the top and bottom: the 5x3x5 region holds 75 blocks, less the 3x3
        // inside of each of the 3 layers, 75 - 27 = 48.
        assertEquals(48, count("stone", "0,-60,0,4,-58,4"));
        // Outline keeps the top and bottom: 75 less the 3x1x3 core = 66.
        assertEquals(66, count("oak_planks", "10,-60,0,14,-58,4"));
        // With a mixed pattern the split between glass and bricks varies, so only the 8 filled
        // blocks are counted.
        assertEquals(8, h.tool("read_region", "{\"region\":[20,-60,0,21,-59,1]}").get("non_air").getAsInt());
        // walls on a single 3x1x3 layer leaves out only the centre: 9 - 1 = 8.
        assertEquals(8, count("bricks", "30,-60,0,32,-60,2"));
        // 27 less the single centre block = 26.
        assertEquals(26, count("sand", "40,-60,0,42,-58,2"));

        ok("fill", "{\"region\":[0,-60,10,1,-60,11],\"pattern\":\"stone\",\"mode\":\"outline\"}");
        ok("walls", "{\"region\":[10,-60,10,12,-59,12],\"pattern\":\"bricks\"}");
        ok("outline", "{\"region\":[20,-60,10,22,-58,12],\"pattern\":\"glass\"}");
        // In a 2x1x2 region every block is on the border, so outline fills all 4.
        assertEquals(4, count("stone", "0,-60,10,1,-60,11"));
        // 3x2x3 = 18, less the centre of each of the 2 layers = 16.
        assertEquals(16, count("bricks", "10,-60,10,12,-59,12"));
        assertEquals(26, count("glass", "20,-60,10,22,-58,12"));

        fails("mode must be solid, walls or outline", "build",
                "{\"ops\":[{\"op\":\"fill\",\"region\":[0,-60,0,1,-60,1],\"pattern\":\"stone\",\"mode\":\"hollow\"}]}");
        fails("missing \"pattern\"", "walls", "{\"region\":[0,-60,0,1,-60,1]}");
        fails("unknown block 'stonee'", "outline", "{\"region\":[0,-60,0,1,-60,1],\"pattern\":\"stonee\"}");
        fails("only allows y -64..319", "fill", "{\"region\":[0,400,0,1,401,1],\"pattern\":\"stone\"}");
    }

    @Test
    void replaceAndFillFrom() {
        build("{\"op\":\"fill\",\"region\":[0,-61,20,4,-61,24],\"pattern\":\"moss_block\",\"from\":\"grass_block\"},"
                + "{\"op\":\"replace\",\"region\":[0,-62,20,1,-61,21],\"from\":\"dirt,moss_block\",\"pattern\":\"sand\"}");
        // Ops apply in list order, so the second op turns a 2x2 corner of the moss layer into
        // sand: 25 - 4 = 21.
        assertEquals(21, count("moss_block", "0,-61,20,4,-61,24"));
        // 2x2x2 = 8 sand, covering the moss at y -61 and the dirt below it at y -62.
        assertEquals(8, count("sand", "0,-62,20,1,-61,21"));
        ok("replace", "{\"region\":[0,-64,20,4,-61,24],\"from\":\"bedrock\",\"pattern\":\"stone\"}");
        // The replace spans y -64 to -61, but only the bottom layer is bedrock, so all 25 of its
        // blocks turn to stone.
        assertEquals(25, count("stone", "0,-64,20,4,-64,24"));
        // The dirt at y -63 is untouched because it is not in the from list.
        assertTrue(h.block(4, -63, 24).contains("dirt"));

        fails("missing \"from\"", "replace", "{\"region\":[0,-61,20,1,-61,21],\"pattern\":\"stone\"}");
        // from combined with a mode other than solid is refused.
        fails("\"from\" only works with mode solid", "build", "{\"ops\":[{\"op\":\"fill\",\"region\":[0,-61,20,1,-61,21],"
                + "\"pattern\":\"stone\",\"from\":\"dirt\",\"mode\":\"walls\"}]}");
    }

    @Test
    void blocksGetTheirOtherHalf() {
        build("{\"op\":\"blocks\",\"origin\":[0,-60,30],\"blocks\":{\"oak_door[facing=south]\":[[0,0,0]],"
                + "\"red_bed[facing=east]\":[[2,0,0]],\"sunflower\":[[5,0,0]],\"glass\":[[0,0,2,2,1,3]]}},"
                + "{\"op\":\"set_blocks\",\"blocks\":[[8,-60,30,\"lantern\"]]}");
        // Each two-part block placed at one position gets its second part from the build: the
        // door's upper half above it, the bed's head one step east and the sunflower's upper half
        // above it.
        assertTrue(h.block(0, -59, 30).matches("minecraft:oak_door\\[.*half=upper.*"), h.block(0, -59, 30));
        assertTrue(h.block(3, -60, 30).matches("minecraft:red_bed\\[.*part=head.*"), h.block(3, -60, 30));
        assertTrue(h.block(5, -59, 30).contains("sunflower[half=upper"), h.block(5, -59, 30));
        // A six-number entry is a box of offsets from (0,0,2) to (2,1,3): 3x2x2 = 12 glass.
        assertEquals(12, count("glass", "0,-60,32,2,-59,33"));
        // Inside build, set_blocks takes the [x,y,z,state] list form, while the single-op call
        // below uses the map form.
        assertTrue(h.block(8, -60, 30).startsWith("minecraft:lantern"));
        ok("set_blocks", "{\"blocks\":{\"torch\":[[9,-60,30]]}}");
        assertTrue(h.block(9, -60, 30).startsWith("minecraft:torch"));

        // With an origin set, relative ~ coordinates are refused.
        fails("with origin, x/y/z must be numbers (offsets), got \"~1\"", "build",
                "{\"ops\":[{\"op\":\"blocks\",\"origin\":[0,-60,30],\"blocks\":{\"stone\":[[\"~1\",0,0]]}}]}");
        fails("blocks[0] must be [x,y,z,\"state\"]", "set_blocks", "{\"blocks\":[[1,-60,30]]}");
    }

    @Test
    void line() {
        build("{\"op\":\"line\",\"from\":[0,-60,40],\"to\":[5,-55,40],\"pattern\":\"oak_fence\"}");
        // The 5-step diagonal places a fence at each step, each one a block up and a block over
        // from the last.
        for (int i = 0; i <= 5; i++) assertTrue(h.block(i, -60 + i, 40).startsWith("minecraft:oak_fence"));
        ok("line", "{\"from\":[0,-60,42],\"to\":[0,-60,46],\"pattern\":\"stone\",\"thickness\":1}");
        // 27 matches the 7-long row along z from 41 to 47, plus four side rows of 5, one step out
        // in x or y, beside the 5 points of the line.
        assertEquals(27, count("stone", "-1,-61,41,1,-59,47"));

        fails("\"to\" must be [x,y,z] or \"@marker\"", "build",
                "{\"ops\":[{\"op\":\"line\",\"from\":[0,-60,40],\"to\":[5,-55],\"pattern\":\"stone\"}]}");
    }

    @Test
    void cylinderSphereAndPyramid() {
        build("{\"op\":\"cylinder\",\"base\":[0,-60,50],\"radius\":2,\"height\":3,\"pattern\":\"stone_bricks\",\"hollow\":true},"
                + "{\"op\":\"sphere\",\"center\":[10,-50,50],\"radius\":2,\"pattern\":\"glass\",\"hollow\":true},"
                + "{\"op\":\"pyramid\",\"base\":[20,-60,50],\"size\":2,\"pattern\":\"sandstone\"}");
        // Hollow, the radius-2 cylinder keeps a 12-block ring in each layer: 3 layers x 12 = 36.
        assertEquals(36, count("stone_bricks", "-2,-60,48,2,-58,52"));
        assertTrue(h.block(0, -59, 50).endsWith(":air"));
        // The hollow radius-2 sphere leaves 54 blocks of shell inside the 5x5x5 box around its
        // centre.
        assertEquals(54, count("glass", "8,-52,48,12,-48,52"));
        assertTrue(h.block(10, -50, 50).endsWith(":air"));
        // A size-2 pyramid has layers of 5x5, 3x3 and 1: 25 + 9 + 1 = 35, with the single top
        // block at y -58.
        assertEquals(35, count("sandstone", "18,-60,48,22,-58,52"));
        assertTrue(h.block(20, -58, 50).endsWith(":sandstone"));
        ok("cylinder", "{\"base\":[30,-60,50],\"radius\":2,\"height\":3,\"pattern\":\"stone\"}");
        ok("sphere", "{\"center\":[40,-50,50],\"radius\":1,\"pattern\":\"glass\"}");
        // Solid, the radius-2 disc holds 21 blocks, so 3 layers give 63; the 12-block hollow ring
        // is this disc less its 3x3 core.
        assertEquals(63, count("stone", "28,-60,48,32,-58,52"));
        // A solid radius-1 sphere is the 3x3x3 cube less its 8 corners: 27 - 8 = 19.
        assertEquals(19, count("glass", "39,-51,49,41,-49,51"));

        fails("missing \"height\"", "cylinder", "{\"base\":[30,-60,50],\"radius\":2,\"pattern\":\"stone\"}");
        fails("\"hollow\" must be true or false, got \"yes\"", "sphere",
                "{\"center\":[40,-50,50],\"radius\":1,\"pattern\":\"glass\",\"hollow\":\"yes\"}");
        // Errors from the build tool name the op's index and type before the message.
        fails("ops[0] (pyramid): missing \"size\"", "build",
                "{\"ops\":[{\"op\":\"pyramid\",\"base\":[20,-60,50],\"pattern\":\"sandstone\"}]}");
    }

    @Test
    void pasteInlineSavedJsonAndSchem() throws IOException {
        // Turned a quarter clockwise: the row along +x runs along +z and the stairs face south.
        build("{\"op\":\"paste\",\"origin\":[0,-60,60],\"rotation\":90,\"blueprint\":{\"palette\":"
                + "{\"S\":\"stone_bricks\",\"O\":\"oak_stairs[facing=east]\"},\"layers\":[[\"SSO\"]]}}");
        assertTrue(h.block(0, -60, 61).endsWith(":stone_bricks"));
        // The rotation turns the stairs' facing as well as their positions: east becomes south.
        assertTrue(h.block(0, -60, 62).contains("oak_stairs[facing=south"), h.block(0, -60, 62));
        // Saves the rotated row as the blueprint "post" for the named paste below.
        ok("save_blueprint", "{\"name\":\"post\",\"region\":[0,-60,60,0,-60,62]}");
        Files.writeString(blueprints.resolve("pair.json"), "{\"palette\":{\"G\":\"glowstone\"},\"layers\":[[\"GG\"]]}");
        Path schem = blueprints.resolve("stair.schem");
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(schem)))) {
            // Sponge v2: 2x1x1 blocks, stairs then air, palette ids as varints.
            out.writeByte(10);
            out.writeUTF("Schematic");
            out.writeByte(3);
            out.writeUTF("Version");
            out.writeInt(2);
            for (String side : new String[] {"Width", "Height", "Length"}) {
                out.writeByte(2);
                out.writeUTF(side);
                out.writeShort(side.equals("Width") ? 2 : 1);
            }
            out.writeByte(10);
            out.writeUTF("Palette");
            out.writeByte(3);
            out.writeUTF("minecraft:oak_stairs[facing=west,half=top]");
            out.writeInt(0);
            out.writeByte(3);
            out.writeUTF("minecraft:air");
            out.writeInt(1);
            out.writeByte(0);
            out.writeByte(7);
            out.writeUTF("BlockData");
            out.writeInt(2);
            out.write(new byte[] {0, 1});
            out.writeByte(0);
        }
        // One build runs three ops: the named paste, the path paste, and a glass block at x 31,
        // where the .schem's air block will fall.
        build("{\"op\":\"place_blueprint\",\"origin\":[10,-60,60],\"name\":\"post\"},"
                + "{\"op\":\"paste\",\"origin\":[20,-60,60],\"path\":\"" + blueprints.resolve("pair.json") + "\"},"
                + "{\"op\":\"fill\",\"region\":[31,-60,60,31,-60,60],\"pattern\":\"glass\"}");
        ok("place_blueprint", "{\"origin\":[30,-60,60],\"path\":\"" + schem + "\"}");
        assertEquals(2, count("stone_bricks", "10,-60,60,10,-60,62"));
        assertEquals(2, count("glowstone", "20,-60,60,21,-60,60"));
        assertTrue(h.block(30, -60, 60).contains("oak_stairs[facing=west,half=top"), h.block(30, -60, 60));
        // The glass at x 31 survives the .schem paste at x 30, whose second block is air, so that
        // paste does not write its air.
        assertTrue(h.block(31, -60, 60).endsWith(":glass"));

        fails("name must be 1-40 of a-z, 0-9, _ and -", "place_blueprint", "{\"origin\":[0,-60,60],\"name\":\"My Post\"}");
        // A path outside the configured directories is refused.
        fails("path is outside safety.blueprint-dirs", "build",
                "{\"ops\":[{\"op\":\"paste\",\"origin\":[0,-60,60],\"path\":\"/tmp/x.schem\"}]}");
    }

    @Test
    void cloneRotatedFlippedRepeated() {
        build("{\"op\":\"blocks\",\"blocks\":{\"stone\":[[0,-60,70]],\"oak_stairs[facing=east]\":[[1,-60,70]]}}");
        // Flipped on x the stairs face west at x 0; turned clockwise they land at z 0 facing north.
        build("{\"op\":\"clone\",\"region\":[0,-60,70,1,-60,70],\"to\":[10,-60,70],\"rotation\":90,\"flip\":\"x\","
                + "\"repeat\":2,\"step\":[5,0,0]}");
        for (int x : new int[] {10, 15}) {
            // The copies at x 10 and x 15, set 5 apart by step, both hold the same transformed
            // layout.
            assertTrue(h.block(x, -60, 70).contains("oak_stairs[facing=north"), h.block(x, -60, 70));
            assertTrue(h.block(x, -60, 71).endsWith(":stone"));
        }
        ok("clone", "{\"region\":[0,-60,70,1,-60,70],\"to\":[20,-60,70]}");
        // Without rotation or flip, the copy keeps the original layout and facing.
        assertTrue(h.block(21, -60, 70).contains("oak_stairs[facing=east"));
        // A straight rail along the mirror axis keeps its shape.
        build("{\"op\":\"blocks\",\"blocks\":[[0,-60,74,\"rail[shape=east_west]\"]]}");
        ok("clone", "{\"region\":[0,-60,74,0,-60,74],\"to\":[10,-60,74],\"flip\":\"x\"}");
        assertTrue(h.block(10, -60, 74).contains("rail[shape=east_west"), h.block(10, -60, 74));

        // repeat without step is refused.
        fails("repeat needs \"step\"", "clone", "{\"region\":[0,-60,70,1,-60,70],\"to\":[20,-60,70],\"repeat\":3}");
    }

    @Test
    void foundationOverlayAndSmooth() {
        build("{\"op\":\"foundation\",\"region\":[0,-64,80,2,-58,82],\"pattern\":\"cobblestone\"},"
                + "{\"op\":\"overlay\",\"region\":[10,-64,80,12,-50,82],\"pattern\":\"sand\",\"depth\":2},"
                + "{\"op\":\"overlay\",\"region\":[20,-64,80,22,-50,82],\"pattern\":\"moss_block\",\"raise\":2}");
        // Counted from y -60 up, the top 3x3x3 part of the foundation is all cobblestone: 27.
        assertEquals(27, count("cobblestone", "0,-60,80,2,-58,82"));
        // depth 2 replaces the top two ground layers, y -61 and -62, of the 3x3 area: 18 sand.
        assertEquals(18, count("sand", "10,-62,80,12,-61,82"));
        // raise 2 instead adds two layers on top of the ground, at y -60 and -59: 18 moss.
        assertEquals(18, count("moss_block", "20,-60,80,22,-59,82"));
        ok("foundation", "{\"region\":[30,-64,80,30,-59,80],\"pattern\":\"stone\"}");
        ok("overlay", "{\"region\":[40,-64,80,40,-50,80],\"pattern\":\"gravel\"}");
        // The single column gives 2 stone in y -60 to -59.
        assertEquals(2, count("stone", "30,-60,80,30,-59,80"));
        // With neither depth nor raise, the overlay replaces the ground's top layer at y -61.
        assertTrue(h.block(40, -61, 80).endsWith(":gravel"));

        // A lone pillar on flat ground is smoothed away.
        ok("fill", "{\"region\":[50,-60,80,50,-55,80],\"pattern\":\"dirt\"}");
        // The smoothing region reaches 4 blocks out from the pillar on each side.
        build("{\"op\":\"smooth\",\"region\":[46,-64,76,54,-50,84],\"iterations\":3}");
        assertTrue(h.block(50, -57, 80).endsWith(":air"));
        ok("fill", "{\"region\":[60,-60,80,60,-55,80],\"pattern\":\"dirt\"}");
        // Without iterations, the single-op tool still clears the upper part of the pillar.
        ok("smooth", "{\"region\":[56,-64,76,64,-50,84]}");
        assertTrue(h.block(60, -57, 80).endsWith(":air"));

        // An argument that the op does not take is refused by name.
        fails("unknown argument \"depth\" for foundation", "foundation",
                "{\"region\":[30,-64,80,30,-59,80],\"pattern\":\"stone\",\"depth\":2}");
        fails("give \"depth\" or \"raise\", not both", "overlay",
                "{\"region\":[40,-64,80,40,-50,80],\"pattern\":\"sand\",\"depth\":2,\"raise\":1}");
        fails("iterations must be 1..10", "smooth", "{\"region\":[56,-64,76,64,-50,84],\"iterations\":20}");
    }

    @Test
    void roofGableAndHip() {
        build("{\"op\":\"roof\",\"region\":[0,-55,90,6,-55,94],\"stairs\":\"oak_stairs\",\"overhang\":0,"
                + "\"gable\":\"oak_planks\",\"ridge\":\"oak_slab\"},"
                + "{\"op\":\"roof\",\"region\":[10,-55,90,16,-55,94],\"stairs\":\"spruce_stairs\",\"style\":\"hip\",\"overhang\":0}");
        // Gable along x: stairs climb from both long sides to a slab ridge, planks fill the ends.
        assertTrue(h.block(3, -55, 90).contains("oak_stairs[facing=south"), h.block(3, -55, 90));
        assertTrue(h.block(3, -55, 94).contains("oak_stairs[facing=north"), h.block(3, -55, 94));
        // The ridge slab sits two levels up, at y -53, over the middle row at z 92.
        assertTrue(h.block(3, -53, 92).startsWith("minecraft:oak_slab"), h.block(3, -53, 92));
        // Planks fill the gable end at x 0, one level above the eaves.
        assertTrue(h.block(0, -54, 92).endsWith(":oak_planks"), h.block(0, -54, 92));
        // Hip: all four sides slope in.
        assertTrue(h.block(10, -55, 92).contains("spruce_stairs[facing=east"), h.block(10, -55, 92));
        assertTrue(h.block(16, -55, 92).contains("spruce_stairs[facing=west"), h.block(16, -55, 92));
        // The front edge at z 90 slopes as well, facing south like the gable's.
        assertTrue(h.block(13, -55, 90).contains("spruce_stairs[facing=south"), h.block(13, -55, 90));

        fails("stairs must be a stair block name ending in \"stairs\", got oak_planks", "build",
                "{\"ops\":[{\"op\":\"roof\",\"region\":[0,-55,90,6,-55,94],\"stairs\":\"oak_planks\"}]}");
    }

    @Test
    void treeGrowsOnGround() {
        build("{\"op\":\"tree\",\"at\":[0,-60,100],\"type\":\"birch\"}");
        assertTrue(h.block(0, -60, 100).startsWith("minecraft:birch_log"), h.block(0, -60, 100));
        assertTrue(count("birch_leaves", "-3,-60,97,3,-50,103") > 10);
        // h.tool is used instead of ok because this reply carries a status field.
        JsonObject palm = h.tool("build", "{\"ops\":[{\"op\":\"tree\",\"at\":[10,-60,100],\"type\":\"palm\"}]}");
        // An unknown tree type is not refused up front: the build reports the status failed along
        // with the error.
        assertEquals("failed", palm.get("status").getAsString());
        assertTrue(palm.get("error").getAsString().contains("unknown tree 'palm'"), palm.toString());
    }

    @Test
    void lightsDarkFloorsLast() {
        // Listed first, the light still runs after the room that makes its floor dark.
        build("{\"op\":\"light\",\"region\":[1,-59,111,29,-59,119],\"block\":\"lantern\"},"
                + "{\"op\":\"fill\",\"region\":[0,-60,110,30,-57,120],\"pattern\":\"stone\",\"mode\":\"outline\"}");
        int lanterns = count("lantern", "1,-59,111,29,-59,119");
        // The assertion accepts any count from 2 to 4 lanterns on the 29x9 floor.
        assertTrue(lanterns >= 2 && lanterns <= 4, "lanterns: " + lanterns);
        assertTrue(h.tool("check_region", "{\"region\":[0,-60,110,30,-57,120],\"checks\":\"dark\"}")
                .getAsJsonArray("issues").isEmpty());

        fails("'stone' gives no light", "build",
                "{\"ops\":[{\"op\":\"light\",\"region\":[1,-59,111,29,-59,119],\"block\":\"stone\"}]}");
    }

    @Test
    void originVarsAndOneUndoStep() {
        String ops = "\"origin\":[0,-60,130],\"vars\":{\"W\":\"bricks\",\"G\":\"glass\"},\"ops\":["
                + "{\"op\":\"fill\",\"region\":[0,0,0,2,0,2],\"pattern\":\"$W\"},{\"op\":\"blocks\",\"blocks\":[[1,1,1,\"$G\"]]}]";
        ok("build", "{" + ops + "}");
        // Region offsets are added to the origin, and $W resolves through vars to bricks: 3x3 = 9.
        assertEquals(9, count("bricks", "0,-60,130,2,-60,132"));
        assertTrue(h.block(1, -59, 131).endsWith(":glass"));
        // undo with no steps takes back a single step, which covers both ops of the build.
        assertEquals(1, ok("undo", "{}").get("undone").getAsInt());
        assertEquals(0, count("bricks", "0,-60,130,2,-59,132") + count("glass", "0,-60,130,2,-59,132"));
        // batch accepts the same arguments and places the ops again.
        ok("batch", "{" + ops + "}");
        assertTrue(h.block(1, -59, 131).endsWith(":glass"));

        // The error lists the vars that are defined.
        fails("ops[0] (fill): unknown var $W; vars: S", "build",
                "{\"vars\":{\"S\":\"stone\"},\"ops\":[{\"op\":\"fill\",\"region\":[0,-60,0,1,-60,1],\"pattern\":\"$W\"}]}");
        // An empty ops list is refused.
        fails("ops is empty", "batch", "{\"ops\":[]}");
    }
}
