/*
 * Wraps one JSON object of tool arguments together with the resolved caller and the build service,
 * and turns its entries into strings, numbers, flags, points and boxes. A missing value or one
 * with the wrong shape throws EditException with a message naming the argument. Points come as
 * [x,y,z] arrays, whose entries may be numbers, numeric strings or ~ offsets from the caller's
 * feet, or as "@name" markers looked up per world through the service. The with method builds a
 * sibling reader over a nested object that shares the caller and service but adds a fixed offset
 * to plain coordinates. The region method builds boxes from a selection, six numbers or a min/max
 * pair by way of vec.
 */
package me.velralor.minecraftaibuilder.plugin.tools;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import me.velralor.minecraftaibuilder.common.Box;
import me.velralor.minecraftaibuilder.common.EditException;
import me.velralor.minecraftaibuilder.common.SelectionInfo;
import me.velralor.minecraftaibuilder.common.Vec3;
import me.velralor.minecraftaibuilder.libs.gson.JsonArray;
import me.velralor.minecraftaibuilder.libs.gson.JsonElement;
import me.velralor.minecraftaibuilder.libs.gson.JsonObject;
import me.velralor.minecraftaibuilder.libs.gson.JsonPrimitive;
import me.velralor.minecraftaibuilder.plugin.BuildService;
import me.velralor.minecraftaibuilder.plugin.Markers;

/**
 * Tool arguments read from JSON, with readers for strings, numbers, flags,
 * coordinates, markers and regions.
 */
public final class Args {

    /** Arguments every tool accepts besides its own. */
    private static final Set<String> COMMON = Set.of("player", "world", "op");

    /**
     * Never null: a null object passed to the constructor becomes an empty one, so has and all the
     * readers see no keys.
     */
    private final JsonObject json;
    private final BuildService.Caller caller;
    private final BuildService service;
    /**
     * Added per axis to plain coordinates in coord; null means no shift, and only with sets it.
     */
    private final Vec3 offset;

    public Args(final JsonObject json, final BuildService.Caller caller, final BuildService service) {
        this(json, caller, service, null);
    }

    private Args(final JsonObject json, final BuildService.Caller caller,
                 final BuildService service, final Vec3 offset) {
        this.json = json == null ? new JsonObject() : json;
        this.caller = caller;
        this.service = service;
        this.offset = offset;
    }

    /** Rejects argument names the tool does not accept instead of ignoring them quietly. */
    public void only(final String what, final String... allowed) {
        // The TreeSet sorts the allowed names so the error message lists them alphabetically.
        final Set<String> ok = new TreeSet<>(List.of(allowed));
        for (final String key : json.keySet()) {
            // The player and world names are read by ToolRegistry.call before the handler runs, so
            // they must pass this check too.
            if (!ok.contains(key) && !COMMON.contains(key)) {
                throw new EditException("unknown argument \"" + key + "\" for " + what
                        + "; allowed: " + String.join(", ", ok));
            }
        }
    }

    /**
     * Arguments read from {@code other}, with coordinates shifted by origin (structure-relative
     * coordinates).
     * Relative coordinates (~) still resolve against the player, not the shifted point.
     */
    public Args with(final JsonObject other, final Vec3 origin) {
        // Markers are not shifted by origin, because vec returns the marker point directly and
        // never reaches coord, where the offset is added.
        return new Args(other, caller, service, origin);
    }

    public JsonObject json() {
        return json;
    }

    public BuildService.Caller caller() {
        return caller;
    }

    public BuildService service() {
        return service;
    }

    public List<Path> blueprintDirs() {
        return service.config().blueprintDirs();
    }

    public boolean has(final String name) {
        // A key whose value is JSON null counts as absent, so the defaulting readers return their
        // default for it.
        return json.has(name) && !json.get(name).isJsonNull();
    }

    public String str(final String name) {
        if (!has(name)) throw new EditException("missing \"" + name + "\"");
        // A non-string primitive comes back as its text, so 5 gives "5"; an object makes Gson
        // throw, which the dispatcher reports as bad arguments.
        return json.get(name).getAsString();
    }

    public String str(final String name, final String def) {
        return has(name) ? json.get(name).getAsString() : def;
    }

    public int integer(final String name, final int def) {
        // Floors rather than truncates, so 2.7 gives 2 and -2.3 gives -3.
        return has(name) ? (int) Math.floor(number(name)) : def;
    }

    public int integer(final String name) {
        return (int) Math.floor(number(name));
    }

    public double dbl(final String name, final double def) {
        return has(name) ? number(name) : def;
    }

    public double dbl(final String name) {
        return number(name);
    }

    public boolean bool(final String name, final boolean def) {
        if (!has(name)) return def;
        final JsonElement e = json.get(name);
        // Accepts JSON booleans and the exact strings "true" and "false"; anything else, such as 1
        // or "yes", is rejected rather than read as false.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        if (e.isJsonPrimitive() && ("true".equals(e.getAsString()) || "false".equals(e.getAsString()))) {
            return e.getAsBoolean();
        }
        throw new EditException("\"" + name + "\" must be true or false, got " + e);
    }

    private double number(final String name) {
        if (!has(name)) throw new EditException("missing \"" + name + "\"");
        final JsonElement e = json.get(name);
        try {
            // getAsDouble also parses numeric strings, so "3.5" reads as 3.5; a non-numeric string
            // throws NumberFormatException, while arrays and objects skip straight to the error.
            if (e.isJsonPrimitive()) return e.getAsDouble();
        } catch (final NumberFormatException ignored) {
            // fall through to the error below
        }
        throw new EditException("\"" + name + "\" must be a number, got " + e);
    }

    public JsonArray array(final String name) {
        if (!has(name) || !json.get(name).isJsonArray()) {
            throw new EditException("\"" + name + "\" must be an array");
        }
        return json.getAsJsonArray(name);
    }

    public JsonObject object(final String name) {
        if (!has(name) || !json.get(name).isJsonObject()) {
            throw new EditException("\"" + name + "\" must be an object");
        }
        return json.getAsJsonObject(name);
    }

    public Vec3 vec(final String name) {
        if (!has(name)) throw new EditException("missing \"" + name + "\"");
        return vec(json.get(name), name);
    }

    public Vec3 vec(final JsonElement element, final String what) {
        // A string starting with @ names a marker, with the name taken after the @; "@door" looks
        // up door.
        if (element.isJsonPrimitive() && element.getAsString().startsWith("@")) {
            return marker(element.getAsString().substring(1));
        }
        // Exactly three entries are required; each goes through coord with its axis index, so the
        // offset and ~ pick the matching component.
        if (!element.isJsonArray() || element.getAsJsonArray().size() != 3) {
            throw new EditException("\"" + what + "\" must be [x,y,z] or \"@marker\"");
        }
        final JsonArray coords = element.getAsJsonArray();
        return new Vec3(
                coord(coords.get(0), 0, what),
                coord(coords.get(1), 1, what),
                coord(coords.get(2), 2, what));
    }

    private Vec3 marker(final String name) {
        final Markers markers = service.markers();
        // Markers are looked up only in the caller's world; on a miss, the error lists that
        // world's known marker names.
        return markers.get(caller.world(), name).orElseThrow(() -> {
            final Set<String> known = markers.list(caller.world()).keySet();
            final String note = known.isEmpty()
                    ? "none set yet"
                    : "markers: " + String.join(", ", known);
            return new EditException("unknown marker \"@" + name + "\" in world '"
                    + caller.world() + "'; " + note + ". A player sets one with /aibuilder mark <name>.");
        });
    }

    /** A coordinate: plain, decimal, or relative to the player ("~", "~2", "~-3"). */
    private int coord(final JsonElement e, final int axis, final String what) {
        // An array or object entry throws IllegalStateException here, which the dispatcher turns
        // into a bad arguments result.
        final JsonPrimitive p = e.getAsJsonPrimitive();
        // Axis 0 is x, 1 is y and 2 is z.
        final int shift = offset == null ? 0
                : axis == 0 ? offset.x() : axis == 1 ? offset.y() : offset.z();
        // The number is floored, then shifted: with an offset x of 10, 2.9 gives 12.
        if (p.isNumber()) return shift + (int) Math.floor(p.getAsDouble());
        final String s = p.getAsString().trim();
        if (!s.startsWith("~")) {
            try {
                // Numeric strings must be whole numbers: "4" works, but "4.5" fails as a bad
                // coordinate even though the JSON number 4.5 is accepted.
                return shift + Integer.parseInt(s);
            } catch (final NumberFormatException ex) {
                throw new EditException("bad coordinate '" + s + "' in \"" + what + "\"");
            }
        }
        // The ~ form needs a player position, so requirePlayer stops callers without one before
        // feet is read; the structure offset is not added to relative coordinates.
        caller.requirePlayer("relative coordinates (~)");
        final int base = axis == 0 ? caller.feet().x()
                : axis == 1 ? caller.feet().y() : caller.feet().z();
        final String rest = s.substring(1);
        try {
            // A lone "~" gives the feet coordinate, "~2" and "~+2" add 2, and "~-3" subtracts 3;
            // with feet x at 100, "~-3" gives 97.
            return base + (rest.isEmpty() ? 0 : Integer.parseInt(rest.startsWith("+") ? rest.substring(1) : rest));
        } catch (final NumberFormatException ex) {
            throw new EditException("bad coordinate '" + s + "' in \"" + what + "\"");
        }
    }

    /** A region: "selection", [x1,y1,z1,x2,y2,z2], or {min,max}. */
    public Box region(final String name) {
        if (!has(name)) throw new EditException("missing \"" + name + "\"");
        final JsonElement e = json.get(name);
        // The literal string selection uses the caller's WorldEdit selection, and is refused when
        // that selection lies in a different world from the call's target.
        if (e.isJsonPrimitive() && "selection".equals(e.getAsString())) {
            final SelectionInfo sel = service.selection(caller).orElseThrow(
                    () -> new EditException(caller.name() + " has no complete WorldEdit selection"));
            if (!sel.world().equals(caller.world())) {
                throw new EditException("selection is in world '" + sel.world()
                        + "' but the call targets '" + caller.world() + "'");
            }
            return sel.bounds();
        }
        if (e.isJsonArray() && e.getAsJsonArray().size() == 6) {
            final JsonArray six = e.getAsJsonArray();
            // Splits the six entries into two triples so each corner goes through vec and picks up
            // the offset, ~ handling and per-coordinate checks.
            final JsonArray min = new JsonArray(), max = new JsonArray();
            for (int i = 0; i < 3; i++) {
                min.add(six.get(i));
                max.add(six.get(i + 3));
            }
            // Box sorts the corners per axis, so the two triples may come in either order.
            return Box.of(vec(min, name), vec(max, name));
        }
        if (e.isJsonObject()) {
            final JsonObject o = e.getAsJsonObject();
            if (o.has("min") && o.has("max")) {
                // Each corner may itself be [x,y,z] or "@marker", and the name passed along points
                // errors at .min or .max.
                return Box.of(vec(o.get("min"), name + ".min"), vec(o.get("max"), name + ".max"));
            }
            throw new EditException("\"" + name + "\" needs min and max");
        }
        // Strings other than selection, and arrays whose length is not six, end here.
        throw new EditException("\"" + name + "\" must be \"selection\" or [x1,y1,z1,x2,y2,z2]");
    }
}
