package me.velralor.minecraftaibuilder.bridge.we6;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import me.velralor.minecraftaibuilder.common.BlockState;
import me.velralor.minecraftaibuilder.common.BlockSyntax;
import me.velralor.minecraftaibuilder.common.EditException;

import org.bukkit.Material;

/**
 * Translates modern block names in WorldEdit patterns and masks to the legacy {@code id:data}
 * form, and legacy id pairs back to modern states.
 */
final class LegacyNames {

    private static LegacyBlockTable table;

    private LegacyNames() {}

    /** Lazily load the bundled table, keeping only ids this server actually has. */
    static synchronized LegacyBlockTable table() {
        // Synchronized so concurrent first calls load the table only once.
        if (table == null) table = load(LegacyNames::available);
        return table;
    }

    /** Load the bundled table, keeping only ids {@code available} accepts. */
    static LegacyBlockTable load(IntPredicate available) {
        try (InputStream in = LegacyNames.class.getResourceAsStream("legacy-blocks.txt")) {
            if (in == null) throw new IllegalStateException("legacy-blocks.txt is missing from the plugin jar");
            return LegacyBlockTable.load(in, available);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean available(int id) {
        Material material = Material.getMaterial(id);
        // Ids are kept only when the server knows the material and it is a block.
        return material != null && material.isBlock();
    }

    /**
     * Rewrite a whole pattern or mask: patterns become {@code id:data} places, masks become
     * space-separated {@code id:data} unions.
     *
     * <p>Placement picks the one closest block (see {@link #place}); masks expand a partial
     * spec to <em>every</em> conforming id:data. Either may throw {@link EditException}.
     */
    static String translate(String input, boolean mask) {
        return mask ? translateMask(input) : translatePattern(input);
    }

    private static String translatePattern(String input) {
        StringBuilder out = new StringBuilder();
        for (BlockSyntax.Token token : BlockSyntax.tokens(input)) {
            if (out.length() > 0) out.append(',');
            out.append(token.prefix()).append(token.plainBlock() ? place(token.body()) : token.body());
        }
        return out.toString();
    }

    /** Resolve a modern block spec to the one {@code id:data} WorldEdit 6 should place. */
    private static String place(String block) {
        BlockState state = BlockState.parse(block);
        int[] legacy = table().toLegacy(state.type(), state.props())
                .orElseThrow(() -> unknown(state.type()));
        return legacy[0] + ":" + legacy[1];
    }

    private static String translateMask(String input) {
        List<String> components = new ArrayList<>();
        for (String component : BlockSyntax.maskComponents(input)) {
            components.add(maskComponent(component));
        }
        return String.join(" ", components);
    }

    /** One mask component: rewrite every type atom it carries, pass the structural rest through. */
    private static String maskComponent(String component) {
        int start = 0;
        while (start < component.length() && "!<>".indexOf(component.charAt(start)) >= 0) start++;
        String rest = component.substring(start);
        // Components starting with #, %, =, $ or / are not block atoms and pass through untouched.
        if (rest.isEmpty() || "#%=$/".indexOf(rest.charAt(0)) >= 0) return component;

        StringBuilder out = new StringBuilder(component.substring(0, start));
        boolean first = true;
        for (BlockSyntax.Token token : BlockSyntax.tokens(rest)) {
            if (!first) out.append(',');
            first = false;
            if (!token.plainBlock()) { out.append(token.body()); continue; }
            BlockState state = BlockState.parse(token.body());
            List<int[]> matches = table().matching(state.type(), state.props());
            // An empty expansion is an error, so the mask never silently matches nothing.
            if (matches.isEmpty()) throw unknown(state.type());
            for (int i = 0; i < matches.size(); i++) {
                out.append(i == 0 ? "" : ",").append(matches.get(i)[0]).append(':').append(matches.get(i)[1]);
            }
        }
        return out.toString();
    }

    private static EditException unknown(String type) {
        // The error names up to 4 suggestions, which also forces the table to load.
        return new EditException("unknown block '" + type + "'. Closest: "
                + String.join(", ", table().suggest(type, 4)));
    }

    /**
     * The best modern state for a live legacy pair. Unknown pairs fall back to
     * {@code legacy_id_data}.
     */
    static String modern(int id, int data) {
        String state = table().toModern(id, data);
        // The fallback name keeps both numbers so an unknown pair still reads back distinctly.
        return state != null ? state : "legacy_" + id + "_" + data;
    }
}
