/*
 * Mirrors block state strings across the world x or z axis: flip splits off the bracketed
 * properties, adds implicit default orientation properties for known block types, rewrites each
 * orientation-bearing value and then rebuilds the string. flipPattern applies this to every plain
 * block token of a comma-separated pattern.
 */
package me.velralor.minecraftaibuilder.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Mirrors block state strings across the world x or z axis. */
public final class StateFlip {
    /**
     * Block types whose unstated facing is taken as north, so a bare block still gets mirrored.
     */
    private static final List<String> FACING_NORTH = List.of("_stairs", "_door", "_trapdoor", "_fence_gate",
            "_bed", "chest", "furnace", "smoker", "ladder", "wall_torch", "_wall_sign", "_wall_hanging_sign",
            "_wall_banner", "_wall_head", "_wall_skull", "_button", "lever", "repeater", "comparator",
            "_glazed_terracotta", "anvil", "lectern", "loom", "stonecutter", "grindstone", "bell", "campfire",
            "carved_pumpkin", "jack_o_lantern", "beehive", "bee_nest", "piston", "dispenser", "dropper", "barrel",
            "tripwire_hook", "cocoa", "end_portal_frame");
    private static final List<String> ROTATION_ZERO = List.of("_sign", "_banner", "_head", "_skull");
    /**
     * Wall-mounted and piston-head types also match the ROTATION_ZERO suffixes but get no implicit
     * rotation.
     */
    private static final List<String> NOT_ROTATION = List.of("_wall_sign", "_wall_hanging_sign", "_wall_banner",
            "_wall_head", "_wall_skull", "piston_head");

    private StateFlip() {}

    /**
     * Tokens that are not plain blocks keep their body untouched; each token's prefix is kept in
     * front of its body.
     */
    public static String flipPattern(String pattern, char axis) {
        List<String> out = new ArrayList<>();
        for (var t : BlockSyntax.tokens(pattern)) out.add(t.prefix() + (t.plainBlock() ? flip(t.body(), axis) : t.body()));
        return String.join(",", out);
    }

    public static String flip(String state, char axis) {
        if (axis != 'x' && axis != 'z') throw new IllegalArgumentException("axis must be x or z");
        int open = state.indexOf('[');
        int close = state.lastIndexOf(']');
        String name = open < 0 ? state : state.substring(0, open);
        String type = name.trim().toLowerCase(Locale.ROOT);
        if (type.startsWith("minecraft:")) type = type.substring("minecraft:".length());
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();
        if (open >= 0) {
            // A ']' missing or before the '[' counts as malformed, and the input comes back
            // unchanged, as it does for a property without '=' below.
            if (close < open) return state;
            for (String pair : BlockSyntax.splitTopLevel(state.substring(open + 1, close), ',')) {
                if (pair.isBlank()) continue;
                int eq = pair.indexOf('=');
                if (eq < 0) return state;
                keys.add(pair.substring(0, eq).trim().toLowerCase(Locale.ROOT));
                values.add(pair.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
            }
        }
        // Properties past this count are implicit defaults and are written out only if the flip
        // changed them; "oak_stairs" flipped on x stays bare, while on z it becomes
        // "oak_stairs[facing=south]".
        int given = keys.size();
        // Add implicit defaults so that blocks without explicit orientation still get mirrored.
        if (!keys.contains("facing") && endsWithAny(type, FACING_NORTH)) {
            keys.add("facing");
            values.add("north");
        }
        if (!keys.contains("rotation") && endsWithAny(type, ROTATION_ZERO) && !endsWithAny(type, NOT_ROTATION)) {
            keys.add("rotation");
            values.add("0");
        }
        if (!keys.contains("hinge") && type.endsWith("_door")) {
            keys.add("hinge");
            values.add("left");
        }
        // Axis x trades east and west; axis z trades north and south.
        String a = axis == 'x' ? "east" : "north";
        String b = axis == 'x' ? "west" : "south";
        List<String> out = new ArrayList<>(values);
        for (int i = 0; i < keys.size(); i++) {
            String v = values.get(i);
            switch (keys.get(i)) {
                case "facing" -> out.set(i, swap(v, a, b));
                case "hinge" -> out.set(i, swap(v, "left", "right"));
                case "type" -> { if (type.endsWith("chest")) out.set(i, swap(v, "left", "right")); }
                case "shape" -> {
                    if (type.endsWith("_stairs")) out.set(i, handed(v));
                    else if (type.endsWith("rail")) out.set(i, swapWords(v, a, b));
                }
                // Rotation has 16 steps; x yields (16 - v) mod 16 and z yields (24 - v) mod 16, so
                // rotation 4 becomes 12 on x and 4 on z, while 0 becomes 8 on z.
                case "rotation" -> { if (v.matches("\\d{1,2}")) out.set(i, String.valueOf(Math.floorMod((axis == 'x' ? 16 : 24) - Integer.parseInt(v), 16))); }
                // Connection keys named after a swapped direction trade values when both are
                // present; a lone one is renamed to the opposite side, keeping its value.
                default -> {
                    String key = keys.get(i);
                    if (key.equals(a) || key.equals(b)) {
                        int other = keys.indexOf(key.equals(a) ? b : a);
                        if (other >= 0) out.set(i, values.get(other));
                        else keys.set(i, key.equals(a) ? b : a);
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            if (i < given || !out.get(i).equals(values.get(i))) {
                sb.append(sb.isEmpty() ? "" : ",").append(keys.get(i)).append('=').append(out.get(i));
            }
        }
        // With nothing left to write, bracketed input loses its brackets and anything after them.
        if (sb.isEmpty()) return open < 0 ? state : name;
        return name + "[" + sb + "]" + (open < 0 ? "" : state.substring(close + 1));
    }

    private static boolean endsWithAny(String type, Iterable<String> suffixes) {
        for (String s : suffixes) if (type.endsWith(s)) return true;
        return false;
    }

    private static String swap(String v, String a, String b) {
        return v.equals(a) ? b : v.equals(b) ? a : v;
    }

    /**
     * Stair shapes such as inner_left and outer_right switch hand; straight stays as is.
     */
    private static String handed(String v) {
        if (v.endsWith("_left")) return v.substring(0, v.length() - 5) + "_right";
        if (v.endsWith("_right")) return v.substring(0, v.length() - 6) + "_left";
        return v;
    }

    /**
     * Each underscore-separated word of a rail shape is swapped, so north_east on z becomes
     * south_east.
     */
    private static String swapWords(String v, String a, String b) {
        String[] parts = v.split("_");
        for (int i = 0; i < parts.length; i++) parts[i] = swap(parts[i], a, b);
        String out = String.join("_", parts);
        // A straight rail along the axis keeps its shape; only its two ends trade places.
        return out.equals("south_north") || out.equals("west_east") ? v : out;
    }
}
