// Stand-in for WorldEdit 7's BlockFactory: parses one block state such as oak_stairs[facing=east,half=top].
package com.sk89q.worldedit.extension.factory;

import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BlockFactory {

    /** A block type with the properties the input named. */
    public record Partial(BlockType type, Map<Property<?>, Object> given) {

        /** The exact state: unnamed properties take the type's defaults. */
        public BlockState state() {
            BlockState state = type.getDefaultState();
            for (Map.Entry<Property<?>, Object> e : given.entrySet()) {
                state = state.with(e.getKey(), e.getValue());
            }
            return state;
        }

        /** Whether {@code state} is of this type and has every named value. */
        public boolean matches(BlockState state) {
            if (state.getBlockType() != type) {
                return false;
            }
            for (Map.Entry<Property<?>, Object> e : given.entrySet()) {
                if (!e.getValue().equals(state.getState(e.getKey()))) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Needs nothing from the context, so it also serves parsers that have no extent or session. */
    public BaseBlock parseFromInput(String input, ParserContext context) throws InputParseException {
        // Accepts only a block id with an optional bracketed state, whereas WorldEdit's own parser
        // also takes forms such as hand, pos1 and legacy numeric ids, some of which read the
        // context.
        return parseState(input).toBaseBlock();
    }

    public static BlockState parseState(String input) throws InputParseException {
        return parsePartial(input).state();
    }

    /** Case-insensitive; the {@code minecraft:} namespace is optional. */
    public static Partial parsePartial(String input) throws InputParseException {
        String s = input.trim().toLowerCase(Locale.ROOT);
        int bracket = s.indexOf('[');
        String name = bracket < 0 ? s : s.substring(0, bracket);
        BlockType type = BlockTypes.get(name.contains(":") ? name : "minecraft:" + name);
        if (type == null) {
            throw new InputParseException("Does not match a valid block type: '" + input + "'");
        }
        Map<Property<?>, Object> given = new LinkedHashMap<>();
        if (bracket >= 0) {
            if (!s.endsWith("]")) {
                throw new InputParseException("State is missing trailing ']' in '" + input + "'");
            }
            String body = s.substring(bracket + 1, s.length() - 1);
            for (String pair : body.isBlank() ? new String[0] : body.split(",")) {
                String[] kv = pair.split("=", 2);
                Property<?> property = type.getProperty(kv[0].trim());
                if (property == null) {
                    throw new InputParseException("Unknown property '" + kv[0].trim() + "' for block '" + type.getId() + "'");
                }
                Object value = kv.length < 2 ? null : property.valueOf(kv[1].trim());
                if (value == null) {
                    throw new InputParseException("Unknown value '" + (kv.length < 2 ? "" : kv[1].trim())
                            + "' for property '" + property.getName() + "' of '" + type.getId() + "'; use one of "
                            + property.getValues());
                }
                given.put(property, value);
            }
        }
        return new Partial(type, given);
    }

    /** Splits at separators outside square brackets, so states keep their commas. */
    static List<String> split(String s, char separator) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth = Math.max(0, depth - 1);
            } else if (c == separator && depth == 0) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }
}
