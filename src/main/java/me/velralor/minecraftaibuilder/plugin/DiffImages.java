package me.velralor.minecraftaibuilder.plugin;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import me.velralor.minecraftaibuilder.common.BlockDiff;
import me.velralor.minecraftaibuilder.common.BlockState;
import me.velralor.minecraftaibuilder.common.Box;
import me.velralor.minecraftaibuilder.common.EditException;
import me.velralor.minecraftaibuilder.common.IsoRenderer;
import me.velralor.minecraftaibuilder.common.RegionCodec;
import me.velralor.minecraftaibuilder.common.RegionSnapshot;
import me.velralor.minecraftaibuilder.common.Vec3;
import me.velralor.minecraftaibuilder.libs.gson.JsonArray;
import me.velralor.minecraftaibuilder.libs.gson.JsonElement;
import me.velralor.minecraftaibuilder.libs.gson.JsonObject;

/**
 * Shapes a block diff for presentation. Two encodings of the same region:
 * comparison renders (before, after and changes PNGs) and run-length
 * block data with model states.
 */
final class DiffImages {
    private DiffImages() {
    }

    record Region(Box box, String[] before, String[] after) {
    }

    /** Box and before/after images from cell records. {@code after}
     *  maps every cell the diff touches; the world is never read. Null when
     *  the diff is empty or the region exceeds {@code maxVolume}. */
    static Region recorded(BlockDiff diff, RegionSnapshot after, long maxVolume) {
        if (diff.isEmpty()) return null;
        Box box = diff.bounds();
        // A null bounds or a region above maxVolume both give null, so callers treat them as "no
        // images".
        if (box == null || box.volume() > maxVolume) return null;
        // The cast is within range because volume is already capped by maxVolume.
        String[] now = new String[(int) box.volume()];
        for (int y = box.min().y(); y <= box.max().y(); y++)
            for (int z = box.min().z(); z <= box.max().z(); z++)
                for (int x = box.min().x(); x <= box.max().x(); x++) {
                    String state = after.get(new Vec3(x, y, z));
                    // Cells with no record are taken to be air.
                    now[RegionCodec.index(box, x, y, z)] = state == null ? "air" : state;
                }
        // The overlay builds before and after from one current image: false gives before, true
        // gives after.
        return new Region(box, diff.overlay(box, now, false), diff.overlay(box, now, true));
    }

    /** Bounding box (padded) and before/after images of {@code diff}. */
    private static Region region(BuildService service, String world,
            BlockDiff diff, String what, long maxVolume, long perTick) {
        if (diff.isEmpty()) throw new EditException(what + " changes no blocks");
        Box bounds = diff.bounds();
        BuildService.Caller caller = service.resolve(null, world);
        // The box is padded by 2 blocks horizontally and 1 vertically for context, then clipped to
        // the world's height range.
        Box box = RegionSnapshot.clipY(
                Box.of(bounds.min().add(-2, -1, -2), bounds.max().add(2, 1, 2)),
                caller.minY(), caller.maxY());
        // If the padding is clipped away or goes over the limit, the code falls back to the bare
        // bounds, and only those are checked against the limit.
        if (box == null || box.volume() > maxVolume) box = bounds;
        if (box.volume() > maxVolume)
            throw new EditException(what + " spans " + box.volume()
                    + " blocks; renders are limited to " + maxVolume
                    + " (history.max-render-volume)");
        // The read is spread over ticks at perTick so a large region does not stall the server.
        String[] now = service.readStepped(world, List.of(box), perTick).array(0);
        return new Region(box, diff.overlay(box, now, false), diff.overlay(box, now, true));
    }

    /** The before, after and changes renders of {@code diff}'s region. */
    static JsonObject render(BuildService service, String world,
            BlockDiff diff, String what, String viewName, String cornerName,
            long maxVolume, long perTick) {
        return render(region(service, world, diff, what, maxVolume, perTick), diff, viewName, cornerName);
    }

    static JsonObject render(Region r, BlockDiff diff, String viewName, String cornerName) {
        Box box = r.box();
        String[] before = r.before();
        String[] after = r.after();
        // Removed blocks are absent from `after`; paint only those with
        // their old state so removals are visible in the changes image.
        // Added/changed cells read correctly from `after` as-is.
        String[] marked = after.clone();
        for (BlockDiff.Change c : diff.changes()) {
            // Removals outside the box are skipped, since they have no index inside it.
            if (c.kind() != BlockDiff.Kind.REMOVED || !box.contains(Box.of(c.pos(), c.pos()))) continue;
            marked[RegionCodec.index(box, c.pos().x(), c.pos().y(), c.pos().z())] = c.before();
        }
        // View and corner names ignore case, default to ISO and SE, and an unknown name throws
        // from valueOf.
        IsoRenderer.View view = viewName == null ? IsoRenderer.View.ISO
                : IsoRenderer.View.valueOf(viewName.toUpperCase(Locale.ROOT));
        IsoRenderer.Corner corner = cornerName == null ? IsoRenderer.Corner.SE
                : IsoRenderer.Corner.valueOf(cornerName.toUpperCase(Locale.ROOT));
        IsoRenderer.Size size = IsoRenderer.Size.LARGE;
        JsonObject o = new JsonObject();
        o.add("box", box(box));
        o.addProperty("before",
                png(IsoRenderer.render(box, before, view, corner, size).png()));
        o.addProperty("after",
                png(IsoRenderer.render(box, after, view, corner, size).png()));
        o.addProperty("changes", png(IsoRenderer.render(box, marked, view, corner, size,
                diff.highlight(box)).png()));
        return o;
    }

    /** {@link #blocks(BuildService, Region, BlockDiff)} with the region resolved and read first. */
    static JsonObject blocks(BuildService service, String world,
            BlockDiff diff, String what, long maxVolume, long perTick) {
        return blocks(service, region(service, world, diff, what, maxVolume, perTick), diff);
    }

    /**
     * The region as data: run-length-encoded before and after over a shared
     * palette, the per-cell changes, and {@code models}, index-aligned with
     * the palette, computed on the server thread.
     */
    static JsonObject blocks(BuildService service, Region r, BlockDiff diff) {
        JsonObject out = encode(r.box(), r.before(), r.after(), diff);
        // Default-state lookups go through the bridge on the server thread, so they run under
        // sync.
        out.add("models", service.sync(
                () -> modelStates(out.getAsJsonArray("palette"), service.bridge()::defaultState)));
        return out;
    }

    /**
     * Model states index-aligned with {@code palette}: each entry's
     * properties folded onto its block type's default state, which is
     * looked up once per type.
     */
    static JsonArray modelStates(JsonArray palette, UnaryOperator<String> defaults) {
        Map<String, BlockState> byType = new LinkedHashMap<>();
        JsonArray models = new JsonArray();
        for (JsonElement entry : palette) {
            BlockState state = BlockState.parse(entry.getAsString());
            // The default state is fetched once per block type, however many palette entries share
            // that type.
            BlockState base = byType.computeIfAbsent(state.type(),
                    type -> BlockState.parse(defaults.apply(type)));
            // Explicit properties override the defaults; TreeMap gives a stable property order in
            // the output.
            Map<String, String> properties = new TreeMap<>(base.props());
            properties.putAll(state.props());
            models.add(new BlockState(state.type(), properties).toString());
        }
        return models;
    }

    /** Run-length-encode {@code before}/{@code after} over one shared palette;
     *  {@code changes} is the sparse per-cell kind map. */
    static JsonObject encode(Box box, String[] before, String[] after, BlockDiff diff) {
        Map<String, Integer> palette = new LinkedHashMap<>();
        JsonObject o = new JsonObject();
        o.add("box", box(box));
        // Encode both sides before the palette is read out: a state that
        // exists only in `before` must still be in the table.
        JsonArray beforeRuns = runs(before, palette);
        JsonArray afterRuns = runs(after, palette);
        JsonArray entries = new JsonArray();
        // Palette indices follow first appearance across before then after, matching the indices
        // used in the runs.
        for (String state : palette.keySet()) entries.add(state);
        o.add("palette", entries);
        o.add("before", beforeRuns);
        o.add("after", afterRuns);
        JsonArray changes = new JsonArray();
        // Sorting by cell index makes the change list ordered and repeatable.
        for (Map.Entry<Integer, BlockDiff.Kind> c : new TreeMap<>(diff.highlight(box)).entrySet()) {
            JsonArray one = new JsonArray();
            one.add(c.getKey());
            one.add(c.getValue().name());
            changes.add(one);
        }
        o.add("changes", changes);
        return o;
    }

    private static JsonArray runs(String[] states, Map<String, Integer> palette) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < states.length; ) {
            int start = i;
            String state = states[i];
            while (i < states.length && states[i].equals(state)) i++;
            Integer index = palette.get(state);
            if (index == null) {
                index = palette.size();
                palette.put(state, index);
            }
            JsonArray run = new JsonArray();
            run.add(index);
            run.add(i - start);
            out.add(run);
        }
        return out;
    }

    /** Writes a diff summary (counts, bounds, per-type breakdown, and a
     *  prefix of the change list) into an existing object. */
    static void describe(JsonObject o, BlockDiff diff, int maxListed) {
        BlockDiff.Stats stats = diff.stats();
        o.addProperty("added", stats.added());
        o.addProperty("removed", stats.removed());
        o.addProperty("changed", stats.changed());
        Box bounds = diff.bounds();
        if (bounds != null) o.add("bounds", box(bounds));
        JsonArray types = new JsonArray();
        for (BlockDiff.TypeCount t : stats.types()) {
            JsonObject row = new JsonObject();
            row.addProperty("type", t.type());
            row.addProperty("added", t.added());
            row.addProperty("removed", t.removed());
            types.add(row);
        }
        o.add("types", types);
        JsonArray changes = new JsonArray();
        // At most maxListed changes are written; listed records how many actually went out.
        for (BlockDiff.Change c : diff.changes().subList(0, Math.min(maxListed, diff.size()))) {
            changes.add(change(c));
        }
        o.add("changes", changes);
        o.addProperty("listed", changes.size());
    }

    static JsonObject change(BlockDiff.Change c) {
        JsonObject row = new JsonObject();
        JsonArray pos = new JsonArray();
        pos.add(c.pos().x());
        pos.add(c.pos().y());
        pos.add(c.pos().z());
        row.add("pos", pos);
        row.addProperty("before", c.before());
        row.addProperty("after", c.after());
        return row;
    }

    static JsonArray conflicts(List<BlockDiff.Change> conflicts, int max) {
        JsonArray out = new JsonArray();
        for (BlockDiff.Change c : conflicts.subList(0, Math.min(max, conflicts.size()))) {
            JsonObject row = change(c);
            // Conflict rows rename before and after to expected and now, keeping their positions
            // in the row.
            row.add("expected", row.remove("before"));
            row.add("now", row.remove("after"));
            out.add(row);
        }
        return out;
    }

    static JsonArray box(Box b) {
        JsonArray a = new JsonArray();
        // Order is min x, y, z then max x, y, z, and both ends are inclusive.
        a.add(b.min().x());
        a.add(b.min().y());
        a.add(b.min().z());
        a.add(b.max().x());
        a.add(b.max().y());
        a.add(b.max().z());
        return a;
    }

    private static String png(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
