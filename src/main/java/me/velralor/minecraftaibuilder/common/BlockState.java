package me.velralor.minecraftaibuilder.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A block state identifier: a type plus optional properties.
 *
 * <p>Accepts {@code minecraft:oak_slab[type=top,waterlogged=false]}.
 *
 * <p>The parser only checks the syntax of one string. It does not check whether the type is a
 * real block or whether a property is legal for it.
 */
public record BlockState(String type, Map<String, String> props) {

    public BlockState {
        // The map is copied and wrapped, so later changes to the caller's map never reach this
        // state, and insertion order is kept for toString.
        props = Collections.unmodifiableMap(new LinkedHashMap<>(props));
    }

    /**
     * Parses one state. Anything after the closing bracket is rejected with an error that says
     * block entity data belongs in the data object.
     */
    public static BlockState parse(String input) {
        String s = input.trim();
        String type = s;
        Map<String, String> props = new LinkedHashMap<>();

        int open = s.indexOf('[');
        if (open >= 0) {
            // lastIndexOf pairs the first '[' with the last ']', so brackets nested in a value
            // stay inside the property list.
            int close = s.lastIndexOf(']');
            if (close < open) {
                throw new EditException("missing ']' in block state '" + input + "'");
            }
            if (!s.substring(close + 1).isBlank()) {
                throw new EditException("unexpected '" + s.substring(close + 1).trim() + "' after ']' in '"
                    + input + "'. Block entity data (sign text, heads, ...) goes in the data object, not in the state string");
            }
            type = s.substring(0, open);
            // Commas inside nested brackets or braces do not split properties; blank entries such
            // as a trailing comma are skipped.
            for (String pair : BlockSyntax.splitTopLevel(s.substring(open + 1, close), ',')) {
                if (pair.isBlank()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                // The '=' must have at least one char on each side; "=x" and "x=" are both
                // rejected. A later duplicate name overwrites the earlier value.
                if (eq <= 0 || eq == pair.length() - 1) {
                    throw new EditException("bad property '" + pair.trim() + "' in '" + input + "', expected name=value");
                }
                props.put(pair.substring(0, eq).trim().toLowerCase(Locale.ROOT),
                    pair.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
            }
        }

        // Names and values are lower-cased with the root locale so parsing does not depend on the
        // machine's language.
        type = type.trim().toLowerCase(Locale.ROOT);
        // Only the minecraft namespace is dropped; any other namespace is kept.
        if (type.startsWith("minecraft:")) {
            type = type.substring("minecraft:".length());
        }
        // Checked after the namespace is stripped, so a bare "minecraft:" is rejected too.
        if (type.isEmpty()) {
            throw new EditException("empty block name in '" + input + "'");
        }
        return new BlockState(type, props);
    }

    /**
     * Writes type and properties back in insertion order, e.g. "oak_slab[type=top]"; parse of this
     * output gives an equal state.
     */
    @Override
    public String toString() {
        if (props.isEmpty()) {
            return type;
        }
        StringBuilder sb = new StringBuilder(type).append('[');
        boolean first = true;
        for (Map.Entry<String, String> e : props.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
            first = false;
        }
        return sb.append(']').toString();
    }
}
