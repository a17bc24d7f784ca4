/*
 * Turns the items array of a decoration tool call into typed records, one per entry, each being
 * sign text, container contents, a framed item or an armor stand. parse reads an optional origin
 * point, caps the batch size and hands each entry to item through Args.with, so the entry's
 * coordinates are shifted by the origin. Any failure is rethrown with the index of the entry that
 * caused it. item checks the allowed keys, requires exactly one kind key, reads the at point and
 * validates the fields for that kind.
 */
package me.velralor.minecraftaibuilder.plugin.tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import me.velralor.minecraftaibuilder.common.EditException;
import me.velralor.minecraftaibuilder.common.Vec3;
import me.velralor.minecraftaibuilder.libs.gson.JsonArray;
import me.velralor.minecraftaibuilder.libs.gson.JsonElement;
import me.velralor.minecraftaibuilder.libs.gson.JsonObject;

/**
 * Decoration descriptions parsed from tool arguments: a sealed tree with one
 * record per kind of decoration.
 */
public final class DecorSpec {

    /**
     * Holds only static parsing helpers and is never instantiated.
     */
    private DecorSpec() {
    }

    /** Most items per call. */
    public static final int MAX_ITEMS = 200;
    /** Largest count of one item in a container. */
    public static final int MAX_COUNT = 1728;
    /** The directions a frame accepts: the way it faces, away from its wall. */
    public static final Set<String> FACINGS = Set.of("north", "south", "east", "west", "up", "down");

    /**
     * Keys that choose the record type; exactly one must appear in each item.
     */
    private static final Set<String> KINDS = Set.of("text", "contents", "frame", "stand");
    /**
     * The TreeSet keeps the allowed keys sorted for error messages; the same holds for STAND_KEYS.
     */
    private static final Set<String> KEYS = new TreeSet<>(
            List.of("at", "text", "contents", "frame", "facing", "stand"));
    private static final Set<String> STAND_KEYS = new TreeSet<>(
            List.of("yaw", "head", "chest", "legs", "feet", "hand", "arms", "small", "base"));

    /** One decorated block. */
    public sealed interface Item permits SignText, Contents, Frame, Stand {
        Vec3 at();
    }

    /** Sign text; lines is padded to four entries with empty strings. */
    public record SignText(Vec3 at, List<String> lines) implements Item {
    }

    /** Container contents: item name to count, each count from 1 to MAX_COUNT. */
    public record Contents(Vec3 at, Map<String, Integer> items) implements Item {
    }

    /** A framed item. */
    public record Frame(Vec3 at, String item, String facing) implements Item {
    }

    /**
     * An armor stand with the yaw, equipment (item names, null leaves a slot empty)
     * and flags it is created with.
     */
    public record Stand(
            Vec3 at, float yaw, String head, String chest, String legs, String feet, String hand,
            boolean arms, boolean small, boolean base) implements Item {
    }

    /** Parses a batch of decorations; "origin" is folded into every coordinate. */
    public static List<Item> parse(final Args args) {
        // origin is read from the outer arguments, so it may itself be a marker or use ~; when it
        // is null, item coordinates are left unshifted.
        final Vec3 origin = args.has("origin") ? args.vec("origin") : null;
        final JsonArray list = args.array("items");
        if (list.size() > MAX_ITEMS) {
            throw new EditException(list.size() + " items; max is " + MAX_ITEMS + " per call");
        }
        final List<Item> items = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            try {
                if (!list.get(i).isJsonObject()) throw new EditException("must be an object");
                // Each entry gets its own reader sharing the caller, so a marker or ~ inside an
                // item resolves just as it would at the top level.
                items.add(item(args.with(list.get(i).getAsJsonObject(), origin)));
            } catch (final EditException e) {
                // The message gains the index, so a missing point in the fourth entry reads
                // items[3]: missing "at". The first failure stops the whole batch, so no partial
                // list is returned.
                throw new EditException("items[" + i + "]: " + e.getMessage(), e);
            } catch (final RuntimeException e) {
                // a malformed item (text:"hi", contents as an array) must name itself, not bubble up
                throw new EditException("items[" + i + "]: bad arguments: " + e.getMessage(), e);
            }
        }
        return items;
    }

    private static Item item(final Args args) {
        // Unknown keys are refused here, including origin, which belongs only to the outer call.
        for (final String key : args.json().keySet()) {
            if (!KEYS.contains(key)) {
                throw new EditException("unknown key \"" + key + "\"; allowed: "
                        + String.join(", ", KEYS));
            }
        }
        // The keys come from a JSON object, so the list holds each kind key present once; text and
        // frame together give a size of 2 and an error naming both.
        final List<String> kinds = args.json().keySet().stream().filter(KINDS::contains).toList();
        if (kinds.size() != 1) {
            throw new EditException("needs exactly one of text, contents, frame, stand"
                    + (kinds.isEmpty() ? "" : "; got " + String.join(", ", kinds)));
        }
        if (args.has("facing") && !kinds.get(0).equals("frame")) {
            throw new EditException("\"facing\" only goes with frame");
        }
        // at is read for every kind, so each item must give it.
        final Vec3 at = args.vec("at");
        return switch (kinds.get(0)) {
            case "text" -> {
                final JsonArray text = args.array("text");
                if (text.isEmpty() || text.size() > 4) {
                    throw new EditException("text takes 1 to 4 lines, got " + text.size());
                }
                final List<String> lines = new ArrayList<>();
                for (int n = 0; n < 4; n++) {
                    // Short text is padded, so ["Hi"] becomes ["Hi", "", "", ""].
                    lines.add(n < text.size() ? text.get(n).getAsString() : "");
                }
                yield new SignText(at, lines);
            }
            case "contents" -> {
                // The LinkedHashMap keeps the items in the order they were given.
                final Map<String, Integer> items = new LinkedHashMap<>();
                for (final Map.Entry<String, JsonElement> e : args.object("contents").entrySet()) {
                    final JsonElement v = e.getValue();
                    // A non-number becomes NaN, and since NaN differs from its own floor, strings
                    // like "5" are rejected; 2.5 fails the whole-number test, and 0 or 1729 fail
                    // the range test.
                    final double count = v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()
                            ? v.getAsDouble() : Double.NaN;
                    if (count != Math.floor(count) || count < 1 || count > MAX_COUNT) {
                        throw new EditException("count of '" + e.getKey()
                                + "' must be a whole number from 1 to " + MAX_COUNT + ", got " + v);
                    }
                    items.put(e.getKey(), (int) count);
                }
                yield new Contents(at, items);
            }
            case "frame" -> {
                if (!args.has("facing")) {
                    throw new EditException("frame needs \"facing\": " + facings());
                }
                // str also returns number text, so only the exact lowercase names in FACINGS pass.
                final String facing = args.str("facing");
                if (!FACINGS.contains(facing)) {
                    throw new EditException("facing must be " + facings() + ", got '" + facing + "'");
                }
                yield new Frame(at, args.str("frame"), facing);
            }
            case "stand" -> {
                final JsonObject stand = args.object("stand");
                for (final String key : stand.keySet()) {
                    if (!STAND_KEYS.contains(key)) {
                        throw new EditException("unknown stand key \"" + key + "\"; allowed: "
                                + String.join(", ", STAND_KEYS));
                    }
                }
                // A null offset is used because stand fields hold no coordinates; the reader is
                // needed only for the typed defaulting readers.
                final Args standArgs = args.with(stand, null);
                // Defaults are yaw 0, empty equipment slots, arms false, small false and base
                // true.
                yield new Stand(at,
                        (float) standArgs.dbl("yaw", 0), standArgs.str("head", null),
                        standArgs.str("chest", null), standArgs.str("legs", null),
                        standArgs.str("feet", null), standArgs.str("hand", null),
                        standArgs.bool("arms", false), standArgs.bool("small", false),
                        standArgs.bool("base", true));
            }
            // Unreachable, because kinds holds only names from KINDS and every one of them is
            // handled above.
            default -> throw new IllegalStateException();
        };
    }

    private static String facings() {
        return "north, south, east, west, up or down (the way the frame faces, away from its wall)";
    }
}
