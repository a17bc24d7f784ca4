package me.velralor.minecraftaibuilder.common;

import java.util.Map;
import java.util.Set;

/**
 * Build-relevant block rules decided from the block's name and state.
 */
public final class BlockTraits {

    private BlockTraits() {
    }

    /** Plants and crops: not full cubes, and they need a block below them. */
    private static final Set<String> PLANTS = Set.of(
        "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "oxeye_daisy", "cornflower",
        "lily_of_the_valley", "wither_rose", "sunflower", "lilac", "rose_bush", "peony",
        "torchflower", "pitcher_plant", "grass", "short_grass", "tall_grass", "fern", "large_fern",
        "dead_bush", "sweet_berry_bush", "sugar_cane", "wheat", "carrots", "potatoes", "beetroots",
        "crimson_roots", "warped_roots", "nether_sprouts", "nether_wart", "brown_mushroom",
        "red_mushroom", "crimson_fungus", "warped_fungus", "pink_petals", "wildflowers",
        "leaf_litter", "bush", "firefly_bush", "short_dry_grass", "tall_dry_grass",
        "open_eyeblossom", "closed_eyeblossom", "cactus_flower", "azalea", "flowering_azalea",
        "small_dripleaf", "bamboo_sapling", "torchflower_crop", "pitcher_crop", "melon_stem",
        "pumpkin_stem", "attached_melon_stem", "attached_pumpkin_stem"
    );

    /** Other blocks, matched by exact name, that do not fill a whole cube. */
    private static final Set<String> SHAPED = Set.of(
        "lever", "ladder", "vine", "glow_lichen", "sculk_vein", "flower_pot", "snow", "water",
        "lava", "bubble_column", "fire", "soul_fire", "cobweb", "lily_pad", "seagrass",
        "tall_seagrass", "kelp", "sea_pickle", "scaffolding", "cake", "campfire", "soul_campfire",
        "anvil", "chipped_anvil", "damaged_anvil", "chest", "trapped_chest", "ender_chest",
        "enchanting_table", "brewing_stand", "hopper", "lectern", "grindstone", "bell",
        "stonecutter", "daylight_detector", "end_portal_frame", "conduit", "redstone_wire",
        "repeater", "comparator", "tripwire", "tripwire_hook", "turtle_egg", "frogspawn",
        "sniffer_egg", "pointed_dripstone", "dragon_egg", "nether_portal", "end_portal",
        "end_gateway", "piston_head", "moving_piston", "structure_void", "light", "decorated_pot",
        "spore_blossom", "hanging_roots", "big_dripleaf", "big_dripleaf_stem", "sculk_sensor",
        "calibrated_sculk_sensor", "sculk_shrieker", "composter", "bamboo", "cactus",
        "chorus_plant", "chorus_flower", "lantern", "soul_lantern"
    );

    /** Name endings of block families that do not fill a whole cube. */
    private static final String[] SHAPED_SUFFIXES = {
        "_stairs", "fence", "fence_gate", "_wall", "pane", "bars", "door", "torch", "carpet",
        "sign", "banner", "button", "pressure_plate", "rail", "_sapling", "_tulip", "_bed",
        "candle", "candle_cake", "_rod", "chain", "_head", "_skull", "_coral", "_coral_fan",
        "_bud", "_cluster", "_vines", "_plant", "cauldron", "copper_lantern"
    };

    /** Full cubes that do not hide what is behind them. */
    private static final Set<String> TRANSLUCENT = Set.of(
        "ice", "frosted_ice", "slime_block", "honey_block", "beacon", "barrier", "spawner",
        "trial_spawner", "vault", "mangrove_roots"
    );

    /**
     * Whether a block type fills a whole cube. Slabs count as not full here; use
     * {@link #fullCubeState(String)} to see double slabs.
     */
    public static boolean fullCube(String type) {
        // Air is never a full cube, whatever the lists below say.
        if (RegionCodec.isAir(type)) {
            return false;
        }
        if (type.endsWith("_slab")
            || PLANTS.contains(type)
            || SHAPED.contains(type)
            || type.startsWith("potted_")) {
            return false;
        }
        // Suffixes are checked after the exact sets; this loop is linear in the suffix list for
        // every call.
        for (String suffix : SHAPED_SUFFIXES) {
            if (type.endsWith(suffix)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a state fills a whole cube. Like {@link #fullCube(String)}, except that a slab
     * counts as full when its type is {@code double}.
     */
    public static boolean fullCubeState(String state) {
        String type = RegionCodec.stripProperties(state);
        // A slab is full only as a double slab; a slab state with no properties gives an empty map
        // and counts as not full.
        if (type != null && type.endsWith("_slab")) {
            return "double".equals(props(state).get("type"));
        }
        return fullCube(type);
    }

    /**
     * Whether a state is solid; currently the same as {@link #fullCubeState(String)}.
     */
    public static boolean solid(String state) {
        return fullCubeState(state);
    }

    /**
     * Whether this state hides the space behind it: solid, and not glass (except tinted glass),
     * leaves, grates or another translucent block.
     */
    public static boolean opaque(String state) {
        if (!solid(state)) {
            return false;
        }
        String type = RegionCodec.stripProperties(state);
        // Any name with "glass" is decided here, so tinted glass is the only opaque glass and
        // TRANSLUCENT is never reached for it.
        if (type.contains("glass")) {
            return type.equals("tinted_glass");
        }
        return !type.contains("leaves")
            && !type.endsWith("_grate")
            && !TRANSLUCENT.contains(type);
    }

    /**
     * Whether this block counts as ground: a full cube that is not leaves, logs, wood, stems or
     * hyphae. Takes a full state; properties are stripped here.
     */
    public static boolean ground(String type) {
        // Properties are stripped first so "oak_log[axis=y]" is judged by its type.
        type = RegionCodec.stripProperties(type);
        if (!fullCube(type)) {
            return false;
        }
        return !type.contains("leaves")
            && !type.endsWith("_log")
            && !type.endsWith("_wood")
            && !type.endsWith("_stem")
            && !type.endsWith("_hyphae")
            && !type.equals("log") && !type.equals("log2");
    }

    /**
     * Blocks that fall when unsupported.
     */
    public static boolean gravity(String type) {
        // The "anvil" ending covers chipped and damaged anvils as well.
        return type != null && (
            type.equals("sand") || type.equals("red_sand") || type.equals("gravel")
                || type.equals("suspicious_sand") || type.equals("suspicious_gravel")
                || type.endsWith("_concrete_powder") || type.endsWith("anvil")
        );
    }

    /**
     * Whether this state needs a block below it to stay in place. Wall and hanging variants of
     * torches, lanterns, signs and banners do not.
     */
    public static boolean needsFloor(String state) {
        String type = RegionCodec.stripProperties(state);
        if (RegionCodec.isAir(type)) {
            return false;
        }
        // Checked before the general list so wall torches, which also end in "torch", do not need
        // a floor.
        if (type.endsWith("torch")) {
            return !type.endsWith("wall_torch");
        }
        // Sea lanterns and jack o'lanterns are excluded by lantern(), so they fall through to the
        // list below.
        if (lantern(type)) {
            return !"true".equals(props(state).get("hanging"));
        }
        if (type.endsWith("sign") || type.endsWith("banner")) {
            // Wall signs, wall banners and hanging signs hang on something; only standing ones
            // need a floor.
            return !type.contains("wall_") && !type.contains("hanging");
        }
        return PLANTS.contains(type)
            || type.endsWith("_sapling")
            || type.endsWith("_tulip")
            || type.endsWith("carpet")
            || type.endsWith("rail")
            || type.endsWith("_door")
            || type.endsWith("pressure_plate")
            || type.equals("flower_pot")
            || type.startsWith("potted_")
            || type.endsWith("candle")
            || type.equals("redstone_wire")
            || type.equals("repeater")
            || type.equals("comparator")
            || type.equals("snow");
    }

    /**
     * Whether this state is attached to a wall rather than standing: wall torches, wall banners,
     * ladders and (non-hanging) wall signs.
     */
    public static boolean wallAttached(String state) {
        String type = RegionCodec.stripProperties(state);
        return type != null && (
            type.endsWith("wall_torch")
                || type.endsWith("wall_banner")
                || type.equals("ladder")
                || type.endsWith("wall_sign") && !type.contains("hanging")
        );
    }

    /**
     * The unit vector of the state's {@code facing} property, north when it has none.
     */
    public static Vec3 facing(String state) {
        // Any value other than the five named ones, including missing, maps to north (0, 0, -1).
        switch (props(state).getOrDefault("facing", "north")) {
            case "south": return new Vec3(0, 0, 1);
            case "east": return new Vec3(1, 0, 0);
            case "west": return new Vec3(-1, 0, 0);
            case "up": return new Vec3(0, 1, 0);
            case "down": return new Vec3(0, -1, 0);
            default: return new Vec3(0, 0, -1);
        }
    }

    /**
     * Light emitted, 0..15.
     */
    public static int light(String state) {
        String type = RegionCodec.stripProperties(state);
        if (RegionCodec.isAir(type)) {
            return 0;
        }
        // Computed before the switch because several branches lower soul variants to 10.
        boolean soul = type.startsWith("soul_");
        return switch (type) {
            case "glowstone", "sea_lantern", "shroomlight", "jack_o_lantern",
                 "lava", "fire", "beacon", "conduit", "lava_cauldron" -> 15;
            case "end_rod" -> 14;
            // redstone torches give no light when unlit
            case "redstone_torch", "redstone_wall_torch", "glow_lichen" ->
                type.startsWith("redstone")
                    && "false".equals(props(state).get("lit")) ? 0 : 7;
            case "magma_block" -> 3;
            case "soul_fire" -> 10;
            case "redstone_lamp" -> "true".equals(props(state).get("lit")) ? 15 : 0;
            case "furnace", "blast_furnace", "smoker" ->
                "true".equals(props(state).get("lit")) ? 13 : 0;
            // A campfire with no lit property is treated as lit.
            case "campfire", "soul_campfire" -> "false".equals(props(state).get("lit")) ? 0
                : soul ? 10 : 15;
            default -> {
                if (type.endsWith("torch")) {
                    yield soul ? 10 : 14;
                }
                if (lantern(type)) {
                    yield soul ? 10 : 15;
                }
                if (type.endsWith("froglight")) {
                    yield 15;
                }
                yield 0;
            }
        };
    }

    private static boolean lantern(String type) {
        return type.endsWith("lantern") && !type.equals("sea_lantern")
            && !type.equals("jack_o_lantern");
    }

    private static Map<String, String> props(String state) {
        // Only states with '[' are parsed, so a bare type never throws from parse here.
        return state != null && state.indexOf('[') >= 0 ? BlockState.parse(state).props() : Map.of();
    }
}
