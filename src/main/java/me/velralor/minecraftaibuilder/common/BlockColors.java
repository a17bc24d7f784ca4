package me.velralor.minecraftaibuilder.common;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Map colours for rendering, decided from the block's name. */
public final class BlockColors {

    /** Invisible blocks that are never drawn; air is tested apart. */
    private static final Set<String> HIDDEN = Set.of("light", "barrier", "structure_void", "moving_piston");

    /**
     * Name fragments and their colours, matched at the start of a word ("red" in "red_wool" but
     * not in "weathered_copper"); first match wins, so compound names come before their parts
     * ("redstone" before "red", "dark_oak" before "oak", "sandstone" before "sand" and "stone").
     */
    private static final String[] RULES = {
        "water", "3F76E4", "lava", "D96415", "grass_block", "5D9A3C", "leaves", "4A7A2E", "slime", "76BE6D",
        "redstone", "A41F0E", "red_sand", "BE6621", "blackstone", "2A2328", "glowstone", "F9D49C",
        "sea_lantern", "ACC8BE", "end_stone", "DBDE9E", "nether_brick", "2E171B", "tinted_glass", "2C2731",
        "light_blue", "3AAFD9", "light_gray", "8E8E86", "white", "E9ECEC", "orange", "F07613",
        "magenta", "BD44B3", "yellow", "F8C527", "lime", "70B919", "pink", "ED8DAC", "gray", "3E4447",
        "cyan", "158991", "purple", "792AAC", "blue", "35399D", "brown", "724728", "green", "546D1B",
        "red", "A12722", "black", "141519",
        "dark_oak", "432B14", "pale_oak", "E0D7D2", "oak", "B8945F", "spruce", "735531", "birch", "C8B77A",
        "jungle", "A77350", "acacia", "A85A32", "mangrove", "75362F", "cherry", "E2B3AC", "bamboo", "C2AF53",
        "crimson", "653147", "warped", "2B6963",
        "sandstone", "D8CB9A", "cobblestone", "7A7A7A", "mossy", "6C7F5A", "deepslate", "505052",
        "granite", "9A6B58", "diorite", "BFBFC0", "andesite", "888889", "tuff", "6C6D66", "calcite", "DFE0DC",
        "dripstone", "866B5C", "mud", "3C3837", "stone", "7E7E7E", "brick", "96614F", "netherrack", "6F3634",
        "quartz", "ECE6DF", "prismarine", "63A397", "purpur", "A97DA9", "obsidian", "0F0B19", "basalt", "505055",
        "terracotta", "985E43", "copper", "C06B4F", "iron", "D8D8D8", "gold", "F6D03D", "diamond", "62DBD5",
        "emerald", "2ACB57", "lapis", "1F4395", "netherite", "433D40", "coal", "2E2E2E", "glass", "C0DCE4",
        "ice", "9CBAF5", "snow", "F8FEFE", "grass", "6FA14A", "fern", "5B8C3A", "moss", "5A7A2C",
        "dirt", "866043", "podzol", "5B3F1E", "mycelium", "6F6265", "sand", "DBCFA3", "gravel", "857F7E",
        "clay", "A0A6B3", "torch", "FFD35A", "lantern", "E5A84A", "hay", "A88D0F", "pumpkin", "C67718",
        "melon", "6F9A2F", "bookshelf", "6B5437", "tnt", "DB441A", "honey", "F4B630", "shroomlight", "F19346",
        "froglight", "F5E9B5", "sponge", "C3C04A", "bedrock", "555555", "amethyst", "8561BF", "sculk", "0D1E24",
    };
    private static final int OTHER = 0x8A8A8A;
    private static final Map<String, Integer> CACHE = new ConcurrentHashMap<>();

    private BlockColors() {}

    /** 0xRRGGBB, or -1 for a block that is not drawn. Unknown blocks still get a neutral grey. */
    public static int rgb(String state) {
        // Properties are stripped so every state of a block shares one colour and one cache entry.
        String type = RegionCodec.stripProperties(state);
        // Air and hidden blocks return before the cache, so they never enter it.
        if (RegionCodec.isAir(type) || HIDDEN.contains(type)) {
            return -1;
        }
        // Each type's rules are scanned once; nothing removes entries, so the cache holds every
        // distinct type seen.
        return CACHE.computeIfAbsent(type, t -> {
            // RULES holds name and colour pairs, so the step of 2 needs an even length; an odd one
            // would fail on the last name.
            for (int i = 0; i < RULES.length; i += 2) {
                // A word starts at the beginning of the name or right after '_': "light_blue_wool"
                // hits "light_blue" before "blue", and "weathered_copper" does not hit "red".
                if (t.startsWith(RULES[i]) || t.contains("_" + RULES[i])) {
                    return Integer.parseInt(RULES[i + 1], 16);
                }
            }
            return OTHER;
        });
    }

    /** Whether what lies behind the block shows through it: anything but an opaque full cube. */
    public static boolean isTransparent(String state) {
        return !BlockTraits.opaque(state);
    }
}
