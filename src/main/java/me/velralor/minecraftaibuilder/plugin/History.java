package me.velralor.minecraftaibuilder.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;

import me.velralor.minecraftaibuilder.common.BlockDiff;
import me.velralor.minecraftaibuilder.common.Box;
import me.velralor.minecraftaibuilder.common.EditException;
import me.velralor.minecraftaibuilder.common.Op;
import me.velralor.minecraftaibuilder.common.RegionSnapshot;
import me.velralor.minecraftaibuilder.common.Vec3;
import me.velralor.minecraftaibuilder.libs.gson.Gson;
import me.velralor.minecraftaibuilder.libs.gson.GsonBuilder;
import me.velralor.minecraftaibuilder.libs.gson.JsonArray;
import me.velralor.minecraftaibuilder.libs.gson.JsonObject;
import me.velralor.minecraftaibuilder.libs.gson.JsonParseException;
import me.velralor.minecraftaibuilder.libs.gson.JsonParser;

import org.bukkit.plugin.Plugin;

/**
 * Every recorded job leaves a small, reviewable record: what changed (a
 * gzipped diff file), where, by whom through which tool, and the draft it came
 * from. The index lives in memory and as an append-only jsonl that is
 * rewritten in full on pruning and archiving, and it is read back on start.
 */
public final class History implements BuildService.Recorder {

    /** Caps for the listed change records in the entry detail. */
    private static final int LISTED_CHANGES = 200;
    private static final int LISTED_CONFLICTS = 50;

    /** Retention and collection budgets. */
    public record Settings(boolean enabled, long maxVolume, int keep, long maxBytes, long readsPerTick,
                           long maxRenderVolume) {}

    private final Plugin plugin;
    private final BuildService service;
    private final Settings settings;
    private final Path dir;
    private final Path index;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, JsonObject> entries = new LinkedHashMap<>();
    private long lastId;

    /** Set by archiveTo: archive files are only written while this is true. */
    private volatile boolean archiving;
    /** Called (on the recording thread) right after a pending archive appears. */
    private volatile Runnable onPending = () -> { };

    public History(Plugin plugin, BuildService service, Settings settings) {
        this.plugin = plugin;
        this.service = service;
        this.settings = settings;
        this.dir = service.dataDir().resolve("history");
        this.index = dir.resolve("index.jsonl");
        load();
    }

    private synchronized void load() {
        if (!Files.exists(index)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(index, StandardCharsets.UTF_8)) {
                if (line.isBlank()) {
                    continue;
                }
                try {
                    JsonObject e = JsonParser.parseString(line).getAsJsonObject();
                    entries.put(e.get("id").getAsString(), e);
                } catch (JsonParseException | IllegalStateException | NullPointerException e) {
                    plugin.getLogger().warning("Skipping a broken line in " + index);
                }
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not read " + index, e);
        }
    }

    // ---- BuildService.Recorder -------------------------------------------

    @Override
    public List<Box> boxes(BuildService.Caller caller, List<Op> ops) {
        if (!settings.enabled()) {
            return null;
        }
        List<Box> boxes = new ArrayList<>();
        for (Op op : ops) {
            Box b = RegionSnapshot.clipY(op.bounds(), caller.minY(), caller.maxY());
            if (b != null) {
                boxes.add(b);
            }
        }
        boxes = RegionSnapshot.merge(boxes);
        if (boxes.isEmpty() || RegionSnapshot.volume(boxes) > settings.maxVolume()) {
            return null;
        }
        return boxes;
    }

    @Override
    public long readsPerTick() {
        return settings.readsPerTick();
    }

    /**
     * Records a finished job: archive files when archiving, the diff file and
     * an index line. Without a diff the entry goes in untracked and revert
     * refuses it. Returns the new entry id.
     */
    @Override
    public String record(BuildService.JobInfo job, BlockDiff diff,
                         List<Box> boxes, RegionSnapshot after) {
        // The id is taken under the lock, but the archive files are written outside it so slow
        // gzip and file I/O do not block queries; the entry itself is stored under the lock again.
        String id;
        synchronized (this) {
            id = nextId();
        }
        // The archive files are written only when there is both a diff and an after snapshot; a
        // failure here just records the entry without archive files.
        boolean archived = archiving && diff != null && after != null
                && writeArchive(id, diff, after);
        synchronized (this) {
            return store(id, job, diff, boxes, archived);
        }
    }

    /**
     * Blocks summary and render layers, built from the recorded snapshot and
     * gzipped next to the diff. Anything that goes wrong is non-fatal: the
     * entry is then recorded without these files.
     */
    private boolean writeArchive(String id, BlockDiff diff, RegionSnapshot after) {
        DiffImages.Region region = DiffImages.recorded(diff, after, settings.maxRenderVolume());
        if (region == null) {
            return false;
        }
        try {
            Files.createDirectories(dir);
            Files.write(dir.resolve(id + ".blocks.json.gz"),
                    gzip(gson.toJson(DiffImages.blocks(service, region, diff))));
            Files.write(dir.resolve(id + ".render.json.gz"),
                    gzip(gson.toJson(DiffImages.render(region, diff, null, null))));
            return true;
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not prepare history " + id + " for the panel", e);
            deleteArchiveFiles(id); // drop whatever was written before the failure
            return false;
        }
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private void deleteArchiveFiles(String id) {
        for (String suffix : new String[] {".blocks.json.gz", ".render.json.gz"}) {
            try {
                Files.deleteIfExists(dir.resolve(id + suffix));
            } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "Could not delete " + id + suffix, e);
            }
        }
    }

    private String store(String id, BuildService.JobInfo job, BlockDiff diff,
                         List<Box> boxes, boolean archiveFiles) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.addProperty("job", job.id());
        entry.addProperty("time", job.started());
        entry.addProperty("ms", job.ms());
        entry.addProperty("tool", job.tool());
        entry.addProperty("source", job.source());
        entry.addProperty("caller", job.caller());
        entry.addProperty("world", job.world());
        entry.addProperty("status", job.status());
        if (job.error() != null) {
            entry.addProperty("error", job.error());
        }
        if (job.revertOf() != null) {
            entry.addProperty("revertOf", job.revertOf());
        }
        if (job.draftOf() != null) {
            entry.addProperty("draftOf", job.draftOf());
        }
        entry.addProperty("tracked", diff != null);
        if (diff != null) {
            BlockDiff.Stats stats = diff.stats();
            entry.addProperty("added", stats.added());
            entry.addProperty("removed", stats.removed());
            entry.addProperty("changed", stats.changed());
            Box bounds = diff.bounds();
            if (bounds != null) {
                entry.add("bounds", box(bounds));
            }
            JsonArray list = new JsonArray();
            for (Box b : boxes) {
                list.add(box(b));
            }
            entry.add("boxes", list);
            // Empty diffs leave no file: their revert is a noop anyway.
            if (!diff.isEmpty()) {
                byte[] bytes = diff.encode();
                try {
                    Files.createDirectories(dir);
                    Files.write(dir.resolve(id + ".diff.gz"), bytes);
                    entry.addProperty("bytes", bytes.length);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        } else if (job.bounds() != null) {
            // No diff: remember at least where it was built.
            entry.add("bounds", box(job.bounds()));
        }
        if (archiving) {
            entry.addProperty("archive", "pending");
        }
        if (archiveFiles) {
            entry.addProperty("archiveFiles", true);
        }
        entries.put(id, entry);
        append(entry);
        prune();
        if (archiving) {
            onPending.run();
        }
        return id;
    }

    /**
     * Switches archiving on; onPending runs after every entry recorded from
     * then on.
     */
    public void archiveTo(Runnable onPending) {
        this.onPending = onPending;
        this.archiving = true;
    }

    /** Ids of the entries not yet marked as archived, oldest first. */
    public synchronized List<String> pendingArchives() {
        List<String> out = new ArrayList<>();
        for (JsonObject e : entries.values()) {
            // Entries with no archive mark at all also count as pending, including those from
            // before archiving was switched on.
            if (e.has("archive") && "done".equals(e.get("archive").getAsString())) {
                continue;
            }
            out.add(e.get("id").getAsString());
        }
        return out;
    }

    /** Files of an entry for the store, only those that exist (caps may deselect some). */
    public synchronized Map<String, Path> archiveFiles(String id) {
        // Throws for an unknown id rather than returning an empty map.
        entry(id);
        Map<String, Path> files = new LinkedHashMap<>();
        for (String[] f : new String[][] {
                {"diff", ".diff.gz"},
                {"blocks", ".blocks.json.gz"},
                {"render", ".render.json.gz"}}) {
            Path file = dir.resolve(id + f[1]);
            if (Files.isRegularFile(file)) {
                files.put(f[0], file);
            }
        }
        return files;
    }

    /**
     * Copy of an entry without the archive bookkeeping, plus the change
     * records when it is tracked.
     */
    public JsonObject archiveDetail(String id) {
        JsonObject e = entry(id);
        e.remove("archive");
        e.remove("archiveFiles");
        if (e.get("tracked").getAsBoolean()) {
            DiffImages.describe(e, diff(id, e), LISTED_CHANGES);
        }
        return e;
    }

    /** Marks an entry as archived and deletes its archive files. */
    public void markArchived(String id) {
        synchronized (this) {
            JsonObject e = entries.get(id);
            if (e == null) {
                // The entry was pruned in the meantime, and prune already deleted its files.
                return;
            }
            e.addProperty("archive", "done");
            e.remove("archiveFiles");
            rewriteIndex();
        }
        // The files are deleted outside the lock, after the index already says "done"; a failed
        // delete only leaves files behind.
        deleteArchiveFiles(id);
    }

    /** Epoch ms in base 36, ordered and legible. Lock held. */
    private String nextId() {
        // Ids rise strictly even when the clock stands still or steps back. Two jobs in the same
        // millisecond get t and t+1, so the LinkedHashMap order matches the id order.
        long now = Math.max(System.currentTimeMillis(), lastId + 1);
        if (!entries.isEmpty()) {
            // Never hand out an id below the last one in the index.
            String newest = entries.keySet().stream().reduce((a, b) -> b).orElse("h0");
            try {
                // Drops the leading "h" before parsing base 36; for example "h10" parses to 36, so
                // the next id is at least 37.
                now = Math.max(now, Long.parseLong(newest.substring(1), 36) + 1);
            } catch (NumberFormatException e) {
                // Unparsable last id: fall back to the clock.
            }
        }
        lastId = now;
        return "h" + Long.toString(now, 36);
    }

    /** Lock held. Appends one line per recorded job. */
    private void append(JsonObject entry) {
        try {
            Files.createDirectories(dir);
            Files.writeString(index, gson.toJson(entry) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Lock held. Deletes oldest first: entry, diff file, then the index. */
    private void prune() {
        long bytes = 0;
        for (JsonObject e : entries.values()) {
            bytes += e.has("bytes") ? e.get("bytes").getAsLong() : 0;
        }
        boolean removed = false;
        while (!entries.isEmpty()
                && (entries.size() > settings.keep() || bytes > settings.maxBytes())) {
            String oldest = entries.keySet().iterator().next();
            JsonObject e = entries.remove(oldest);
            bytes -= e.has("bytes") ? e.get("bytes").getAsLong() : 0;
            try {
                Files.deleteIfExists(dir.resolve(oldest + ".diff.gz"));
            } catch (IOException ex) {
                plugin.getLogger().log(Level.WARNING, "Could not delete history " + oldest, ex);
            }
            deleteArchiveFiles(oldest);
            removed = true;
        }
        if (removed) {
            // The append-only index still lists the pruned entries, so it is rewritten whenever
            // something was removed; otherwise they would come back on the next load.
            rewriteIndex();
        }
    }

    /** Lock held. Index the truth: what is in memory is what remains. */
    private void rewriteIndex() {
        try {
            // The index is written to a temp file and then moved in atomically, so a crash leaves
            // either the old index or the new one, never a half-written one.
            Path tmp = dir.resolve("index.jsonl.tmp");
            StringBuilder sb = new StringBuilder();
            for (JsonObject e : entries.values()) {
                sb.append(gson.toJson(e)).append('\n');
            }
            Files.writeString(tmp, sb, StandardCharsets.UTF_8);
            Files.move(tmp, index, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not rewrite " + index, e);
        }
    }

    // ---- Queries and review ----------------------------------------------

    /** Newest first; before is the id of the last entry visible so far (paging). */
    public synchronized JsonObject list(int limit, String before) {
        List<JsonObject> all = new ArrayList<>(entries.values());
        JsonArray out = new JsonArray();
        boolean started = before == null;
        // Goes from newest to oldest and stops at limit. If before is not found, nothing is
        // returned at all.
        for (int i = all.size() - 1; i >= 0 && out.size() < limit; i--) {
            JsonObject e = all.get(i);
            if (!started) {
                // Skips everything up to and including the before entry.
                started = e.get("id").getAsString().equals(before);
            } else {
                out.add(e.deepCopy());
            }
        }
        JsonObject o = new JsonObject();
        o.add("entries", out);
        o.addProperty("total", entries.size());
        return o;
    }

    /** Entry detail: metadata plus a list of the changes. */
    public JsonObject get(String id) {
        JsonObject e = entry(id);
        DiffImages.describe(e, diff(id, e), LISTED_CHANGES);
        return e;
    }

    /** Rendered change area of an entry. */
    public JsonObject render(String id, String viewName, String cornerName) {
        JsonObject e = entry(id);
        return DiffImages.render(service, e.get("world").getAsString(), diff(id, e),
                "entry " + id, viewName, cornerName, settings.maxRenderVolume(),
                settings.readsPerTick());
    }

    /** Block summary of an entry's change area, same bounds as render. */
    public JsonObject blocks(String id) {
        JsonObject e = entry(id);
        return DiffImages.blocks(service, e.get("world").getAsString(), diff(id, e),
                "entry " + id, settings.maxRenderVolume(), settings.readsPerTick());
    }

    /**
     * Restores the before state as a direct job. Positions that no longer hold
     * the after state are reported as conflicts (see BlockDiff.revert); force
     * restores anyway.
     */
    public JsonObject revert(String id, boolean force) {
        JsonObject e = entry(id);
        return revert(id, e, diff(id, e), force);
    }

    /**
     * Same, but with entry and diff handed in by the caller. If the id is
     * still in the local index, the local entry and diff are used instead.
     */
    public JsonObject revertArchived(String id, JsonObject entry, byte[] diff, boolean force) {
        // The local copy is used while it exists, so a handed-in entry cannot override a local one
        // that is still kept.
        boolean local;
        synchronized (this) {
            local = entries.containsKey(id);
        }
        if (local) {
            return revert(id, force);
        }
        return revert(id, entry, BlockDiff.decode(diff), force);
    }

    private JsonObject revert(String id, JsonObject e, BlockDiff diff, boolean force) {
        String world = e.get("world").getAsString();
        // The world snapshot is a read range: the recorded boxes, or the diff
        // bounds when the entry has none.
        List<Box> boxes = new ArrayList<>();
        // Boxes saved as JSON must hold six ints in min-then-max order, as written by box(Box).
        if (e.has("boxes")) {
            e.getAsJsonArray("boxes").forEach(b -> boxes.add(box(b.getAsJsonArray())));
        }
        if (boxes.isEmpty() && diff.bounds() != null) {
            boxes.add(diff.bounds());
        }
        JsonObject o = new JsonObject();
        // The empty check comes after building boxes but before any world read, so an empty diff
        // never triggers a stepped read.
        if (diff.isEmpty()) {
            o.addProperty("blocks", 0);
            o.addProperty("conflicts", 0);
            return o;
        }
        RegionSnapshot now = service.readStepped(world, boxes, settings.readsPerTick());
        BlockDiff.Revert revert = diff.revert(p -> {
            String s = now.get(p);
            // Any position outside the read range counts as air. A change there with a non-air
            // after state is therefore reported as a conflict unless force is set.
            return s == null ? "air" : s;
        }, force);
        o.addProperty("blocks", revert.blocks().size());
        o.addProperty("conflicts", revert.conflicts().size());
        o.add("conflictList", DiffImages.conflicts(revert.conflicts(), LISTED_CONFLICTS));
        if (!revert.blocks().isEmpty()) {
            // The revert runs as a DIRECT job with this entry's id, and its own recording carries
            // that id as revertOf.
            BuildService.Caller caller = service.resolve(null, world);
            // The revert job is tagged with the revert tool like any other call.
            BuildService.Job job = CallContext.withTool("revert", () -> service.submit(caller,
                    List.of(new Op.Blocks(revert.blocks())),
                    new BuildService.Options(BuildService.Mode.DIRECT, id, null, null)));
            o.addProperty("job", job.id());
        }
        return o;
    }

    private synchronized JsonObject entry(String id) {
        JsonObject e = entries.get(id);
        if (e == null) {
            throw new EditException("no history entry '" + id + "'");
        }
        // A copy, so callers can read it outside the lock while markArchived edits the live entry.
        return e.deepCopy();
    }

    private BlockDiff diff(String id, JsonObject e) {
        // Untracked entries come from jobs over max-volume or jobs that failed before a diff; they
        // cannot be described, rendered or reverted.
        if (!e.get("tracked").getAsBoolean()) {
            throw new EditException("entry " + id
                    + " has no diff (the job was larger than history.max-volume "
                    + "or failed early)");
        }
        Path file = dir.resolve(id + ".diff.gz");
        // store writes no file for an empty diff, so a missing file stands for an empty diff and
        // not for an error.
        if (!Files.exists(file)) {
            return BlockDiff.empty();
        }
        try {
            return BlockDiff.decode(Files.readAllBytes(file));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static JsonArray box(Box b) {
        JsonArray a = new JsonArray();
        a.add(b.min().x());
        a.add(b.min().y());
        a.add(b.min().z());
        a.add(b.max().x());
        a.add(b.max().y());
        a.add(b.max().z());
        return a;
    }

    private static Box box(JsonArray a) {
        return Box.of(new Vec3(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()),
                new Vec3(a.get(3).getAsInt(), a.get(4).getAsInt(), a.get(5).getAsInt()));
    }

}
