package me.velralor.minecraftaibuilder.plugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.velralor.minecraftaibuilder.common.BlockCheck;
import me.velralor.minecraftaibuilder.common.BlockDiff;
import me.velralor.minecraftaibuilder.common.Blueprint;
import me.velralor.minecraftaibuilder.common.Box;
import me.velralor.minecraftaibuilder.common.Draft;
import me.velralor.minecraftaibuilder.common.EditException;
import me.velralor.minecraftaibuilder.common.Op;
import me.velralor.minecraftaibuilder.common.RegionCodec;
import me.velralor.minecraftaibuilder.common.RegionSnapshot;
import me.velralor.minecraftaibuilder.common.StateArrays;
import me.velralor.minecraftaibuilder.common.Vec3;
import me.velralor.minecraftaibuilder.libs.gson.Gson;
import me.velralor.minecraftaibuilder.libs.gson.GsonBuilder;
import me.velralor.minecraftaibuilder.libs.gson.JsonArray;
import me.velralor.minecraftaibuilder.libs.gson.JsonElement;
import me.velralor.minecraftaibuilder.libs.gson.JsonObject;
import me.velralor.minecraftaibuilder.libs.gson.JsonParseException;
import me.velralor.minecraftaibuilder.libs.gson.JsonParser;

/**
 * Draft review: changes waiting for someone to approve them.
 *
 * <p>Each world has at most one open draft, an ordered list of edits with their diffs. Approving
 * applies the draft's diff to the world as a job; rejecting closes the draft without touching the
 * world. Each entry's diff and the draft's metadata are saved under the data directory.
 */
public final class Drafts {

    /** Changes listed per request; the summary carries the full counts regardless. */
    private static final int LISTED_CHANGES = 200;
    /** Conflicts listed with an approval; the count beside it is the full one. */
    private static final int LISTED_CONFLICTS = 50;

    private final BuildService service;
    private final Settings settings;
    private final History.Settings history;
    private final Logger logger;

    /** {@code <data>/drafts}; null when the service has no data directory. */
    private final Path dir;

    public record Settings(boolean review, long maxVolume, int keep, long promoteMaxVolume) {
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /** Every kept draft, in the order it was added. */
    private final Map<String, Draft> drafts = new LinkedHashMap<>();
    /** The single open draft of each world awaiting a decision. */
    private final Map<String, Draft> open = new HashMap<>();
    /** Ids of the drafts an approval is applying, so a second approval meanwhile is refused. */
    private final Set<String> approving = new HashSet<>();

    private final List<Consumer<JsonObject>> listeners = new CopyOnWriteArrayList<>();

    /** Saves and deletions run on one background thread, in order. */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        // Daemon, so a pending save never keeps the JVM alive; close() flushes first for that
        // reason.
        Thread t = new Thread(r, "AIBuilder-Drafts");
        t.setDaemon(true);
        return t;
    });

    private long lastId;

    public Drafts(BuildService service, Settings settings, History.Settings history, Logger logger) {
        this.service = service;
        this.settings = settings;
        this.history = history;
        this.logger = logger;
        this.dir = service.dataDir() == null ? null : service.dataDir().resolve("drafts");
        load();
    }

    public boolean reviewOn() {
        return settings.review();
    }

    public long maxVolume() {
        return settings.maxVolume();
    }

    /** Notified with a summary after every change to a draft. */
    public void addListener(Consumer<JsonObject> listener) {
        listeners.add(listener);
    }

    /**
     * What a position holds once the world's open draft has been applied; null where there is no open
     * draft or it makes no claim on the position.
     */
    public Function<Vec3, String> overlay(String world) {
        // The lock is taken on each lookup rather than once, so the function always sees the
        // world's current open draft.
        return p -> {
            synchronized (this) {
                Draft d = open.get(world);
                return d == null ? null : d.after(p);
            }
        };
    }

    /** Lays the pending edits of the world's open draft over {@code states} read inside {@code box}. */
    public synchronized void overlay(String world, Box box, String[] states) {
        Draft d = open.get(world);
        if (d != null) d.overlay(box, states);
    }

    /** Merge one edit into its world's draft, opening one if needed; the id it joined. */
    public String add(String world, Draft.Entry entry) {
        Draft d;
        synchronized (this) {
            d = open.get(world);
            // An edit that changes nothing opens no draft and is not saved; the world's current
            // open draft id, or null, is returned instead.
            if (entry.diff().isEmpty()) return d == null ? null : d.id();
            if (d == null) {
                d = new Draft(nextId(), world, System.currentTimeMillis());
                drafts.put(d.id(), d);
                open.put(world, d);
            }
            // The cast to long keeps the sum from overflowing int. The check runs before the entry
            // is added, so a refused edit leaves the draft unchanged, although a draft opened just
            // now stays open and empty.
            if ((long) d.size() + entry.diff().size() > settings.maxVolume()) {
                throw new EditException("draft " + d.id() + " would hold more than "
                        + settings.maxVolume() + " changed blocks (review.max-volume); approve or reject it first");
            }
            d.add(entry);
            // Called after d.add, so n is the entry's 1-based position and matches the numbering
            // read() expects.
            saveEntry(d, d.entries().size(), entry);
        }
        // Listeners are called outside the lock, so a slow listener does not hold up other draft
        // calls.
        changed(d);
        return d.id();
    }

    /** Remove up to {@code steps} entries from the end of a world's open draft; the number removed. */
    public int undo(String world, int steps) {
        int done = 0;
        Draft d;
        synchronized (this) {
            d = open.get(world);
            if (d == null) return 0;
            while (done < steps) {
                if (d.undoLast() == null) break;
                // After undoLast the list is one entry shorter, so size + 1 is the number of the
                // file that entry was saved under.
                deleteEntry(d, d.entries().size() + 1);
                done++;
            }
            // Metadata is rewritten even when nothing was removed.
            saveMeta(d);
        }
        if (done > 0) changed(d);
        return done;
    }

    /** The world's open draft, or null. */
    public synchronized Draft open(String world) {
        return open.get(world);
    }

    /** Summaries of every open draft. */
    public synchronized List<JsonObject> openSummaries() {
        List<JsonObject> out = new ArrayList<>();
        for (Draft d : open.values()) out.add(summary(d));
        return out;
    }

    /** Every kept draft, open ones first then the closed ones, newest first; no diffs. */
    public synchronized JsonObject list() {
        JsonArray out = new JsonArray();
        List<Draft> all = new ArrayList<>(drafts.values());
        // Two passes over the insertion order, each run backwards, so open drafts come first and
        // each group is listed newest first.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).open()) out.add(summary(all.get(i)));
        for (int i = all.size() - 1; i >= 0; i--) if (!all.get(i).open()) out.add(summary(all.get(i)));
        JsonObject o = new JsonObject();
        o.add("drafts", out);
        o.addProperty("review", settings.review());
        return o;
    }

    public JsonObject get(String id) {
        Draft d;
        BlockDiff diff;
        JsonObject o;
        synchronized (this) {
            // The diff and summary are taken under the lock. The entry rows built later read
            // d.entries() outside it.
            d = draft(id);
            diff = d.diff();
            o = summary(d);
        }
        JsonArray entries = new JsonArray();
        for (Draft.Entry e : d.entries()) {
            JsonObject row = new JsonObject();
            row.addProperty("tool", e.tool());
            row.addProperty("source", e.source());
            row.addProperty("caller", e.caller());
            row.addProperty("time", e.time());
            if (e.label() != null) row.addProperty("label", e.label());
            BlockDiff.Stats s = e.diff().stats();
            row.addProperty("added", s.added());
            row.addProperty("removed", s.removed());
            row.addProperty("changed", s.changed());
            entries.add(row);
        }
        o.add("entries", entries);
        DiffImages.describe(o, diff, LISTED_CHANGES);
        return o;
    }

    public JsonObject render(String id, String view, String corner) {
        Draft d;
        BlockDiff diff;
        synchronized (this) {
            d = draft(id);
            diff = d.diff();
        }
        return DiffImages.render(service, d.world(), diff, "draft " + id, view, corner,
                history.maxRenderVolume(), history.readsPerTick());
    }

    public JsonObject blocks(String id) {
        Draft d;
        BlockDiff diff;
        synchronized (this) {
            d = draft(id);
            diff = d.diff();
        }
        return DiffImages.blocks(service, d.world(), diff, "draft " + id,
                history.maxRenderVolume(), history.readsPerTick());
    }

    /**
     * Apply the draft as one live change and close it.
     *
     * <p>The claimed positions are read as they are now and the draft's diff is applied against them,
     * with {@code force} deciding how conflicts are handled. The resulting blocks are written by a
     * direct job of their own.
     */
    public JsonObject approve(String id, boolean force, String by) {
        // Take the draft out of the open set while it is applied; it goes back if applying fails.
        List<Box> boxes = new ArrayList<>();
        Draft d;
        BlockDiff diff;
        synchronized (this) {
            d = draft(id);
            if (!d.open()) throw new EditException("draft " + id + " is already "
                    + d.status().name().toLowerCase());
            if (!approving.add(id)) throw new EditException("draft " + id + " is already being approved");
            diff = d.diff();
            for (Draft.Entry e : d.entries()) {
                Box b = e.diff().bounds();
                if (b != null) boxes.add(b);
            }
            // The two-argument remove only takes out this exact draft, leaving any other draft
            // that opened for the world in the meantime.
            open.remove(d.world(), d);
        }
        JsonObject o = new JsonObject();
        try {
            BlockDiff.Revert apply = null;
            if (!diff.isEmpty()) {
                // The claimed positions are read in steps of history.readsPerTick per tick, over
                // the merged bounds of every entry's diff.
                RegionSnapshot now = service.readStepped(d.world(), RegionSnapshot.merge(boxes),
                        history.readsPerTick());
                apply = diff.apply(p -> {
                    String s = now.get(p);
                    // A position the snapshot has no state for is treated as air.
                    return s == null ? "air" : s;
                }, force);
            }
            String job = null;
            if (apply != null && !apply.blocks().isEmpty()) {
                BuildService.Caller caller = service.resolve(null, d.world());
                List<Op.BlockAt> blocks = apply.blocks();
                BuildService.Job j = CallContext.withTool("approve", () -> service.submit(caller,
                        List.of(new Op.Blocks(blocks)),
                        new BuildService.Options(BuildService.Mode.DIRECT, null, id, null)));
                job = j.id();
            }
            // Close only once the job has been submitted, so a failure above leaves the draft open.
            synchronized (this) {
                approving.remove(id);
                d.close(Draft.Status.APPROVED, by, System.currentTimeMillis(), job);
                saveMeta(d);
                prune();
            }
            o.addProperty("blocks", apply == null ? 0 : apply.blocks().size());
            o.addProperty("conflicts", apply == null ? 0 : apply.conflicts().size());
            o.add("conflictList", DiffImages.conflicts(apply == null ? List.of() : apply.conflicts(),
                    LISTED_CONFLICTS));
            if (job != null) o.addProperty("job", job);
        } catch (RuntimeException e) {
            // Back into the open set, unless the draft was closed in the meantime.
            synchronized (this) {
                approving.remove(id);
                // putIfAbsent leaves in place any newer draft that opened for the world while this
                // one was out of the open set.
                if (d.open()) open.putIfAbsent(d.world(), d);
            }
            throw e;
        }
        changed(d);
        return o;
    }

    public JsonObject reject(String id, String by) {
        Draft d;
        synchronized (this) {
            d = draft(id);
            // Draft.close refuses a draft that is no longer open.
            d.close(Draft.Status.REJECTED, by, System.currentTimeMillis(), null);
            open.remove(d.world(), d);
            saveMeta(d);
            prune();
        }
        changed(d);
        return summary(d);
    }

    /** Reads a region and returns its block states encoded as base64. */
    public JsonObject export(String world, Box box) {
        if (box.volume() > settings.promoteMaxVolume())
            throw new EditException("region is " + box.volume() + " blocks; promote is limited to "
                    + settings.promoteMaxVolume() + " (promote.max-volume)");
        String[] states = service.readStepped(world, List.of(box), history.readsPerTick()).array(0);
        byte[] data = StateArrays.encode(states);
        JsonObject o = new JsonObject();
        o.addProperty("world", world);
        o.add("box", DiffImages.box(box));
        o.addProperty("data", Base64.getEncoder().encodeToString(data));
        o.addProperty("bytes", data.length);
        return o;
    }

    /**
     * Pastes encoded block states at {@code origin} as a draft of the world. Block states unknown to
     * the server fail the call unless {@code skipUnknown} is set, in which case they are left out.
     */
    public JsonObject importRegion(String world, Vec3 origin, int sx, int sy, int sz,
                                   String data, boolean air, boolean skipUnknown, String label) {
        long volume = (long) sx * sy * sz;
        // The dimensions are checked before the product is used. The product is taken in long so
        // large sizes cannot wrap around int.
        if (sx <= 0 || sy <= 0 || sz <= 0 || volume > settings.promoteMaxVolume())
            throw new EditException("region of " + volume + " blocks is outside promote.max-volume ("
                    + settings.promoteMaxVolume() + ")");
        // A decoded length that differs from sx*sy*sz is refused, so the blueprint below always
        // gets exactly one state per cell.
        String[] states = StateArrays.decode(Base64.getDecoder().decode(data), volume);
        if (states.length != volume)
            throw new EditException("region data has " + states.length + " blocks, expected " + volume);
        Set<String> distinct = new LinkedHashSet<>();
        // Air is never checked against the catalog, so it never counts as unknown.
        for (String s : states) if (!RegionCodec.isAir(s)) distinct.add(s);
        Set<String> unknown = new LinkedHashSet<>();
        for (String s : distinct) {
            Set<String> errors = new HashSet<>();
            BlockCheck.checkBlock(service.bridge().catalog(), s, errors, new HashSet<>());
            if (!errors.isEmpty()) unknown.add(s);
        }
        // Only the first 20 unknown states are named in the message; the count shows all of them.
        if (!unknown.isEmpty() && !skipUnknown)
            throw new EditException(unknown.size() + " block states do not exist on this server: "
                    + String.join(", ", unknown.stream().limit(20L).toList())
                    + ". Promote again with skip unknown blocks.");
        // When air is false, air cells are left out of the paste. Unknown states are always
        // filtered here, though the call only reaches this point with unknown ones when
        // skipUnknown is set.
        Blueprint bp = Blueprint.ofStates(sx, sy, sz, states, !air, unknown::contains);
        if (bp.cellCount() == 0L) throw new EditException("nothing to place");
        BuildService.Caller caller = service.resolve(null, world);
        BuildService.Job job = CallContext.withTool("promote", () -> service.submit(caller,
                List.of(new Op.Paste(bp, origin, 0)),
                new BuildService.Options(BuildService.Mode.DRAFT, null, null, label)));
        BuildService.JobResult r = service.await(job);
        JsonObject o = new JsonObject();
        o.addProperty("job", r.job());
        o.addProperty("status", r.status());
        if (r.draft() != null) o.addProperty("draft", r.draft());
        if (r.error() != null) o.addProperty("error", r.error());
        JsonArray skipped = new JsonArray();
        unknown.forEach(skipped::add);
        o.add("skipped", skipped);
        return o;
    }

    private Draft draft(String id) {
        Draft d = drafts.get(id);
        if (d == null) throw new EditException("no draft '" + id + "'");
        return d;
    }

    /** A new id from the clock, strictly increasing even within one millisecond. */
    private String nextId() {
        // If the clock has not moved on since the last id, the previous value plus one is used
        // instead. For example, two calls at 1000 ms give 1000 and 1001, and a third call at 1000
        // gives 1002.
        long now = Math.max(System.currentTimeMillis(), lastId + 1L);
        lastId = now;
        // Base 36 keeps ids short, and "d" plus the number is also the file name prefix used for
        // every file of the draft.
        return "d" + Long.toString(now, 36);
    }

    private JsonObject summary(Draft d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id());
        o.addProperty("world", d.world());
        o.addProperty("status", d.status().name().toLowerCase());
        o.addProperty("created", d.created());
        o.addProperty("edits", d.entries().size());
        BlockDiff diff = d.diff();
        BlockDiff.Stats s = diff.stats();
        o.addProperty("added", s.added());
        o.addProperty("removed", s.removed());
        o.addProperty("changed", s.changed());
        if (diff.bounds() != null) o.add("bounds", DiffImages.box(diff.bounds()));
        if (d.closedBy() != null) {
            o.addProperty("closedBy", d.closedBy());
            o.addProperty("closedAt", d.closedAt());
        }
        if (d.job() != null) o.addProperty("job", d.job());
        return o;
    }

    private void changed(Draft d) {
        if (listeners.isEmpty()) return;
        JsonObject s;
        synchronized (this) {
            s = summary(d);
        }
        for (Consumer<JsonObject> l : listeners) {
            try {
                l.accept(s);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "draft listener failed", e);
            }
        }
    }

    /** Drops the oldest closed drafts beyond {@code keep}, with their files. */
    private void prune() {
        // Closed drafts are taken in insertion order, so the first closed.size() - keep of them
        // are the oldest. When keep is at least the count, the loop does not run.
        List<Draft> closed = drafts.values().stream().filter(x -> !x.open()).toList();
        for (int i = 0; i < closed.size() - settings.keep(); i++) {
            Draft d = closed.get(i);
            drafts.remove(d.id());
            // The entry count is captured now, so the background task deletes every numbered diff
            // file of the draft.
            int entryCount = d.entries().size();
            String id = d.id();
            // Deletion is queued on the same thread as saves, so it runs after any save of this
            // draft already queued.
            io.submit(() -> {
                try {
                    Files.deleteIfExists(dir.resolve(id + ".json"));
                    for (int n = 1; n <= entryCount; n++) Files.deleteIfExists(dir.resolve(id + "." + n + ".diff.gz"));
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Could not delete draft " + id, e);
                }
            });
        }
    }

    private void saveEntry(Draft d, int n, Draft.Entry entry) {
        if (dir == null) return;
        // The diff is encoded on the calling thread; only the file write is deferred.
        byte[] bytes = entry.diff().encode();
        String id = d.id();
        io.submit(() -> {
            try {
                Files.createDirectories(dir);
                Files.write(dir.resolve(id + "." + n + ".diff.gz"), bytes);
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not save draft " + id, e);
            }
        });
        saveMeta(d);
    }

    private void deleteEntry(Draft d, int n) {
        if (dir == null) return;
        String id = d.id();
        io.submit(() -> {
            try {
                Files.deleteIfExists(dir.resolve(id + "." + n + ".diff.gz"));
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not update draft " + id, e);
            }
        });
    }

    private void saveMeta(Draft d) {
        if (dir == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id());
        o.addProperty("world", d.world());
        o.addProperty("created", d.created());
        o.addProperty("status", d.status().name());
        if (d.closedBy() != null) o.addProperty("closedBy", d.closedBy());
        if (d.closedAt() != 0L) o.addProperty("closedAt", d.closedAt());
        if (d.job() != null) o.addProperty("job", d.job());
        JsonArray entries = new JsonArray();
        for (Draft.Entry e : d.entries()) {
            JsonObject row = new JsonObject();
            row.addProperty("tool", e.tool());
            row.addProperty("source", e.source());
            row.addProperty("caller", e.caller());
            row.addProperty("time", e.time());
            if (e.label() != null) row.addProperty("label", e.label());
            entries.add(row);
        }
        o.add("entries", entries);
        // The JSON is built under the caller's lock; only the write runs on the io thread, so
        // later changes to the draft cannot leak into this save.
        String json = gson.toJson(o);
        String id = d.id();
        io.submit(() -> {
            try {
                Files.createDirectories(dir);
                // Written to a temporary file first and moved into place.
                Path tmp = dir.resolve(id + ".json.tmp");
                Files.writeString(tmp, json, StandardCharsets.UTF_8);
                // The move replaces the old file in one step, so a crash mid-write leaves either
                // the previous metadata or the new one, never a partial file.
                Files.move(tmp, dir.resolve(id + ".json"), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not save draft " + id, e);
            }
        });
    }

    private synchronized void load() {
        if (dir == null || !Files.isDirectory(dir)) return;
        List<Draft> loaded = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : files) {
                try {
                    loaded.add(read(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                            .getAsJsonObject()));
                } catch (IOException | JsonParseException | IllegalStateException | NullPointerException
                         | IllegalArgumentException | EditException e) {
                    logger.warning("Skipping draft " + file.getFileName() + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not read " + dir, e);
        }
        // Sorting by creation time restores the order drafts were added, which prune relies on to
        // drop the oldest closed drafts first.
        loaded.sort((a, b) -> Long.compare(a.created(), b.created()));
        for (Draft d : loaded) {
            drafts.put(d.id(), d);
            if (d.open()) {
                // When two loaded drafts claim the same world, the earliest created one stays
                // open, and the later one is kept in the list only.
                Draft other = open.putIfAbsent(d.world(), d);
                if (other != null) logger.warning("Two open drafts for world " + d.world() + "; using " + other.id());
            }
        }
        if (!open.isEmpty())
            logger.info(open.size() + " draft(s) waiting for approval; see the panel or /aibuilder draft");
    }

    private Draft read(JsonObject o) throws IOException {
        // Rebuilds one draft from its metadata file and the numbered diff files beside it. An
        // entry whose diff file is missing makes the read throw, and load skips the whole draft.
        Draft d = new Draft(o.get("id").getAsString(), o.get("world").getAsString(), o.get("created").getAsLong());
        // Raises the id clock past every loaded draft's creation time, so ids made after a restart
        // sort after the loaded ones.
        lastId = Math.max(lastId, d.created());
        JsonArray entries = o.getAsJsonArray("entries");
        for (int i = 0; i < entries.size(); i++) {
            JsonObject e = entries.get(i).getAsJsonObject();
            // Entry files are numbered from 1 in list order, matching the numbers saveEntry
            // writes, so entry i is read from file i + 1.
            BlockDiff diff = BlockDiff.decode(Files.readAllBytes(dir.resolve(d.id() + "." + (i + 1) + ".diff.gz")));
            d.add(new Draft.Entry(str(e, "tool"), str(e, "source"), str(e, "caller"), e.get("time").getAsLong(),
                    diff, str(e, "label")));
        }
        Draft.Status status = Draft.Status.valueOf(o.get("status").getAsString());
        // Closing after the entries are added keeps Draft's own rules in play; an OPEN status
        // leaves the draft open for load to register.
        if (status != Draft.Status.OPEN)
            d.close(status, str(o, "closedBy"), o.has("closedAt") ? o.get("closedAt").getAsLong() : 0L, str(o, "job"));
        return d;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() ? e.getAsString() : null;
    }

    /** Waits for the saves and deletions queued so far; failures are ignored. */
    public void flush() {
        try {
            // An empty task queued behind all earlier ones finishes only once they have, because
            // the executor runs one task at a time in order.
            io.submit(() -> { }).get();
        } catch (Exception e) {
        }
    }

    public void close() {
        flush();
        // Tasks already queued still run after shutdown; new submissions are refused.
        io.shutdown();
    }
}
