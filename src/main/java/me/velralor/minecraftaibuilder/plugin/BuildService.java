package me.velralor.minecraftaibuilder.plugin;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;

import me.velralor.minecraftaibuilder.common.BlockDiff;
import me.velralor.minecraftaibuilder.common.BlockState;
import me.velralor.minecraftaibuilder.common.BlockTraits;
import me.velralor.minecraftaibuilder.common.Box;
import me.velralor.minecraftaibuilder.common.Draft;
import me.velralor.minecraftaibuilder.common.EditException;
import me.velralor.minecraftaibuilder.common.EditHandle;
import me.velralor.minecraftaibuilder.common.Lighting;
import me.velralor.minecraftaibuilder.common.Op;
import me.velralor.minecraftaibuilder.common.PreviewHandle;
import me.velralor.minecraftaibuilder.common.WorldEditBridge;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Turns validated, explicit op lists into batched edits applied over several
 * main-thread ticks, each wrapped in the WorldEdit session for that caller's
 * player so the edit lands in WorldEdit history.
 */
public final class BuildService {

    /** Jobs stay queryable by id up to this many; older ones are forgotten. */
    private static final int MAX_JOBS = 200;

    /** Largest single region read; bigger regions are read in slabs off the main thread. */
    private static final long READ_SLAB = 100_000L;

    /** No-tree warnings are capped so the list cannot grow without bound. */
    private static final int MAX_TREE_WARNINGS = 5;

    /** Blocks above a light box that the light scan also reads. */
    private static final int LIGHT_HEADROOM = 24;
    private final Plugin plugin;
    private final WorldEditBridge bridge;
    private final PluginConfig config;
    private final Path dataDir;
    private final Markers markers;
    private final MemoryGuard memory;

    /** Big reads also take a semaphore turn, so two of them never need room at the same time. */
    private final java.util.concurrent.Semaphore largeReads = new java.util.concurrent.Semaphore(1, true);

    /** The caller already reserved through reading(), so inner reads are not budgeted twice. */
    private static final ThreadLocal<Boolean> RESERVED = ThreadLocal.withInitial(() -> false);
    private final AtomicInteger nextJob = new AtomicInteger(1);

    public BuildService(Plugin plugin, WorldEditBridge bridge, PluginConfig config, Path dataDir) {
        this.plugin = plugin;
        this.bridge = bridge;
        this.config = config;
        this.dataDir = dataDir;
        this.markers = new Markers(dataDir);
        this.memory = new MemoryGuard(config == null ? 0 : config.minFreeMemoryMb() * 1024L * 1024L);
    }

    public WorldEditBridge bridge() { return bridge; }
    public PluginConfig config() { return config; }
    public Path dataDir() { return dataDir; }
    public Markers markers() { return markers; }

    /**
     * Who an edit belongs to and where their frame of reference is.
     * {@code feet} is null when the caller is the console.
     */
    public record Caller(UUID id, String name, String world, me.velralor.minecraftaibuilder.common.Vec3 feet,
                         float yaw, java.util.List<String> online, int minY, int maxY) {
        public boolean isPlayer() { return id != null; }

        /** Fail, naming `reason`, unless a player is acting. */
        public void requirePlayer(String reason) {
            if (!isPlayer()) {
                throw new EditException(reason + " needs a player. " + (online.isEmpty()
                        ? "No player is online."
                        : online.size() + " players are online ("
                                + String.join(", ", online) + "); pass \"player\" to say who acts."));
            }
        }
    }

    /** Result of a finished or in-progress job. */
    public record JobResult(String job, String status, long changed, long ms, String error,
                            java.util.List<String> warnings, String draft) {}

    /**
     * Live state of a job, with its lineage for the dashboard.
     */
    public static final class Job {
        final String id;
        final java.util.List<String> warnings;
        final long started = System.currentTimeMillis();
        final CompletableFuture<JobResult> future = new CompletableFuture<>();

        // What the job is, for the live view (published whether it succeeded or not).
        final String tool = CallContext.tool();
        final String source = CallContext.source();
        final Caller caller;
        final Box bounds;
        final long total;
        volatile long changed;
        volatile long processed;
        volatile String phase = "build";
        volatile String historyId;
        volatile String revertOf;
        volatile String draftOf;
        volatile boolean preview;
        volatile String draft;
        volatile String label;
        volatile MemoryGuard.Reservation memory;

        Job(String id, java.util.List<String> warnings, Caller caller,
            Box bounds, long total) {
            this.id = id;
            this.warnings = new java.util.concurrent.CopyOnWriteArrayList<>(warnings);
            this.caller = caller;
            this.bounds = bounds;
            this.total = total;
        }
        public String id() { return id; }
        JobResult snapshot() {
            JobResult done = future.getNow(null);
            if (done != null) return done;
            return new JobResult(id, "running", changed,
                    System.currentTimeMillis() - started, null, warnings, draft);
        }

        /** Snapshot of the live view (tool, caller, progress, lineage). */
        public JobInfo info() {
            JobResult r = snapshot();
            return new JobInfo(id, r.status(), phase, tool, source, caller.name(), caller.world(),
                    bounds, total, processed, r.changed(), started, r.ms(), r.error(),
                    historyId, revertOf, draft, draftOf);
        }
    }

    /** Immutable, self-describing view of a build (`status=running` while it is going). */
    public record JobInfo(String id, String status, String phase, String tool, String source,
                          String caller, String world, Box bounds,
                          long total, long processed, long changed,
                          long started, long ms, String error,
                          String history, String revertOf, String draft, String draftOf) {}

    /**
     * Observer of job lifecycle events.
     *
     * <p>{@link #onJob} is called on whichever thread fires the event, so
     * implementations must be thread-safe. Event types: {@code job.start},
     * {@code job.progress}, and {@code job.end} (terminal; the job's future is
     * already complete).
     */
    public interface JobListener {
        void onJob(String event, JobInfo info);
    }

    /**
     * The history hook.
     */
    public interface Recorder {
        /** Boxes worth snapshotting for this caller's ops. */
        java.util.List<Box> boxes(
                Caller caller, java.util.List<Op> ops);

        /** Saves the job to history and returns the new history id. */
        String record(JobInfo info, BlockDiff diff,
                      java.util.List<Box> boxes,
                      me.velralor.minecraftaibuilder.common.RegionSnapshot after);

        /** Recording reads, in blocks per tick. */
        long readsPerTick();
    }

    private final java.util.Map<String, Job> jobs = new java.util.LinkedHashMap<String, Job>() {
        @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, Job> eldest) {
            // Access is under synchronized(jobs). The cap drops the oldest job even if it is still
            // running; that job's future still completes, but it can no longer be found by id.
            return size() > MAX_JOBS; // oldest first; insertion-ordered map
        }
    };
    private final java.util.List<JobListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile Recorder recorder;
    private volatile Drafts drafts;

    public void addListener(JobListener l) { listeners.add(l); }
    public void setRecorder(Recorder r) { this.recorder = r; }

    /**
     * Listener faults are logged, so a bad observer cannot break the job's completion path.
     */
    private void fire(String event, Job job) {
        if (listeners.isEmpty()) return;
        JobInfo info = job.info();
        for (JobListener l : listeners) {
            try { l.onJob(event, info); } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "job listener failed", e);
            }
        }
    }

    /** Jobs still running. */
    public java.util.List<JobInfo> running() {
        synchronized (jobs) {
            // The JobInfo snapshots are built while holding the lock, so eviction cannot happen in
            // the middle of iterating.
            return jobs.values().stream().filter(j -> !j.future.isDone()).map(Job::info).toList();
        }
    }

    /**
     * A planned job: its ops, the pieces they split into, which op owns each
     * piece, and the lights that run last.
     */
    private record Plan(java.util.List<Op> ops, java.util.List<Op> pieces, int[] owner,
                        java.util.List<Op.Light> lights) {

        /**
         * Converts a piece-indexed failure to the immediate caller's operation.
         * A single-operation call keeps its established message; a multi-operation
         * batch reports which submitted operation and kind was in progress.
         */
        RuntimeException explain(Throwable failure, int failedPiece) {
            if (failure instanceof OutOfMemoryError) {
                // Out of memory gets a plain explanation instead of the raw error.
                return new EditException("the server ran out of memory during this edit and it"
                        + " was stopped; what was placed can be undone. Use smaller edits, or give"
                        + " the server more memory.");
            }
            RuntimeException e = failure instanceof RuntimeException re ? re
                    : new EditException(String.valueOf(failure), failure);
            // A single op, or a failure outside any piece (failedPiece == -1), needs no "ops[i]"
            // prefix.
            if (ops.size() < 2 || failedPiece < 0) return e;
            // owner maps a piece index back to the index of the submitted op it was split from.
            Op op = ops.get(owner[failedPiece]);
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            return new EditException("ops[" + owner[failedPiece] + "] (" + op.kind() + "): "
                    + message, e);
        }
    }

    /** The Minecraft version, without Bukkit's build suffix. */
    public static String minecraftVersion() {
        return org.bukkit.Bukkit.getBukkitVersion().split("-")[0];
    }

    /**
     * Runs {@code task} on the main thread and returns its result.
     *
     * <p>On the main thread it just runs, so nested calls do not deadlock.
     * Elsewhere it goes through the scheduler and waits up to 30 seconds.
     */
    public <T> T sync(java.util.concurrent.Callable<T> task) {
        // Runs inline on the main thread, because waiting on the scheduler from there would block
        // forever.
        if (org.bukkit.Bukkit.isPrimaryThread()) {
            try { return task.call(); }
            catch (RuntimeException e) { throw e; }
            catch (Exception e) { throw new EditException(e.getMessage(), e); }
        }
        java.util.concurrent.Future<T> future =
                org.bukkit.Bukkit.getScheduler().callSyncMethod(plugin, task);
        try {
            return future.get(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            Throwable cause = e.getCause();
            // Rethrows the task's own RuntimeException, so that an EditException message reaches
            // the caller unwrapped.
            if (cause instanceof RuntimeException re) throw re;
            throw new EditException(String.valueOf(cause), cause);
        } catch (TimeoutException e) {
            // cancel(false) lets the task finish if it has already started; it only keeps a task
            // that has not started yet from running late.
            future.cancel(false);
            throw new EditException("server main thread did not respond in 30s");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new EditException("interrupted");
        }
    }

    /**
     * Who acts, and where from.
     *
     * <p>A named player, else the sole online player, else the console. The
     * world defaults to the player's, else the server's first world.
     */
    public Caller resolve(String playerName, String worldName) {
        return sync(() -> {
            Player player = null;
            if (playerName != null && !playerName.isEmpty()) {
                player = org.bukkit.Bukkit.getPlayerExact(playerName);
                if (player == null) {
                    throw new EditException("player '" + playerName + "' is not online");
                }
            } else {
                var online = org.bukkit.Bukkit.getOnlinePlayers();
                // With two or more players online and no name given, the caller falls back to the
                // console instead of guessing.
                if (online.size() == 1) player = online.iterator().next();
            }
            String world = (worldName != null && !worldName.isEmpty()) ? worldName
                    : player != null ? player.getWorld().getName()
                    : org.bukkit.Bukkit.getWorlds().get(0).getName();
            org.bukkit.World target = org.bukkit.Bukkit.getWorld(world);
            if (target == null) throw new EditException("unknown world '" + world + "'");

            java.util.List<String> online = org.bukkit.Bukkit.getOnlinePlayers().stream()
                    .map(org.bukkit.OfflinePlayer::getName).sorted().toList();
            int minY = minHeight(target);
            // getMaxHeight is exclusive, so the highest buildable y is one less.
            int maxY = target.getMaxHeight() - 1;
            if (player == null) {
                return new Caller(null, "console", world, null, 0, online, minY, maxY);
            }
            Location l = player.getLocation();
            return new Caller(player.getUniqueId(), player.getName(), world,
                    new me.velralor.minecraftaibuilder.common.Vec3(
                            l.getBlockX(), l.getBlockY(), l.getBlockZ()), l.getYaw(), online, minY, maxY);
        });
    }

    /** The world's lowest buildable y, looked up reflectively; 0 where the method is missing. */
    private static int minHeight(org.bukkit.World world) {
        try {
            // Looked up reflectively, so the code also runs where World has no getMinHeight and
            // every world starts at y 0.
            return (int) org.bukkit.World.class.getMethod("getMinHeight").invoke(world);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    public java.util.Optional<me.velralor.minecraftaibuilder.common.SelectionInfo>
    selection(Caller caller) {
        caller.requirePlayer("selections");
        return sync(() -> bridge.selection(caller.id()));
    }

    public String[] read(String world, Box box) {
        checkWorld(world);
        if (box.volume() > config.maxReadVolume()) {
            throw new EditException("region is " + box.volume() + " blocks; max read is "
                    + config.maxReadVolume() + ". Use a smaller region.");
        }
        // Reads inside reading() were already budgeted.
        if (box.volume() > READ_SLAB && !RESERVED.get() && !org.bukkit.Bukkit.isPrimaryThread()) {
            memory.check(readCost(world, java.util.List.of(box)),
                    "read " + box.volume() + " blocks", readAdvice(box));
        }
        return readNow(world, box);
    }

    /** Reads, with drafts applied when review is on. */
    private String[] readNow(String world, Box box) {
        String[] states = readWorld(world, box);
        if (reviewOn()) drafts.overlay(world, box, states);
        return states;
    }

    /**
     * Runs `work` holding the large-read turn and a memory reservation for the
     * read when the box is large; smaller or over-limit boxes run it directly.
     */
    public <T> T reading(String world, Box box,
                         Supplier<T> work) {
        // Over-limit boxes are let through so that read() can reject them with its own message,
        // with no reservation made first.
        if (box.volume() <= READ_SLAB || box.volume() > config.maxReadVolume()) return work.get();
        try {
            // The semaphore is fair, so a waiting large read is not overtaken by later ones. The
            // 60-second wait turns contention into an error instead of a hang.
            if (!largeReads.tryAcquire(60, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new EditException("the server is busy with other large reads; try again"
                        + " in a moment");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new EditException("interrupted");
        }
        try (MemoryGuard.Reservation ignored = memory.reserve(readCost(world, java.util.List.of(box)),
                "read " + box.volume() + " blocks", readAdvice(box))) {
            // The flag is per thread, so only reads made by this same worker skip the budget
            // check.
            RESERVED.set(Boolean.TRUE);
            return work.get();
        } finally {
            // Cleared in finally so that a pooled worker does not keep the flag for unrelated
            // later reads.
            RESERVED.set(Boolean.FALSE);
            largeReads.release();
        }
    }

    /** The largest square, at this height, that the room left could read. */
    private String readAdvice(Box box) {
        // Cost of one 16x16 chunk column at this box's height: 1,500,000 for loading it plus 40
        // per block. At sizeY 64 that is 1,500,000 + 256*64*40 = 2,155,360 bytes.
        long perChunk = MemoryGuard.BYTES_PER_CHUNK
                + 256 * box.sizeY() * MemoryGuard.BYTES_PER_READ_BLOCK;
        // Chunks that fit in the room left, square-rooted for a square footprint and turned back
        // into blocks. With room for 100 chunks this gives a side of 10*16 = 160.
        long side = (long) Math.sqrt(memory.room() / perChunk) * 16;
        return (side >= 16 ? "A region of about " + side + "x" + side + " blocks at this height fits; "
                : "Nothing of this height fits; ")
                + "chunks loaded by earlier calls are freed after about 15 seconds, and more"
                + " server memory lifts the limit.";
    }

    /**
     * Memory a read will need: a fixed cost per block read, plus a fixed cost
     * per chunk it has to load. Chunks already loaded cost nothing.
     */
    private long readCost(String world, java.util.List<Box> boxes) {
        var touched = boxes.stream().map(Box::volume).toList();
        // 40 bytes per block read, plus 1.5 MB per chunk that has to be loaded.
        return touched.stream().mapToLong(Long::longValue).sum() * MemoryGuard.BYTES_PER_READ_BLOCK
                + unloadedChunks(world, boxes, touched) * MemoryGuard.BYTES_PER_CHUNK;
    }

    /** Chunks the reads would have to load; a box with more footprint chunks than blocks counts one per block. */
    private long unloadedChunks(String worldName,
                                java.util.List<Box> boxes,
                                java.util.List<Long> touched) {
        return sync(() -> {
            org.bukkit.World world = org.bukkit.Bukkit.getWorld(worldName);
            if (world == null) return 0L;
            var chunks = new java.util.HashSet<Long>();
            long sparse = 0;
            for (int i = 0; i < boxes.size(); i++) {
                var box = boxes.get(i);
                int x1 = box.min().x() >> 4, x2 = box.max().x() >> 4;
                int z1 = box.min().z() >> 4, z2 = box.max().z() >> 4;
                // When the footprint spans more chunks than the box has blocks,
                // count the blocks instead of walking every chunk.
                if ((long) (x2 - x1 + 1) * (z2 - z1 + 1) > touched.get(i)) {
                    sparse += touched.get(i);
                    continue;
                }
                for (int x = x1; x <= x2; x++)
                    for (int z = z1; z <= z2; z++)
                        if (!world.isChunkLoaded(x, z)) chunks.add(((long) x) << 32 | (z & 0xFFFFFFFFL));
            }
            // Loaded chunks cost nothing. A sparse box counts one per block, which is never less
            // than the chunks it could actually load.
            return chunks.size() + sparse;
        });
    }

    /** Reads a region, in slabs when it is large and this is not the main thread. */
    private String[] readWorld(String world, Box box) {
        if (box.volume() <= READ_SLAB || org.bukkit.Bukkit.isPrimaryThread()) {
            return sync(() -> bridge.read(world, box));
        }
        // The int cast is only reached for boxes already bounded by maxReadVolume through read()
        // or reading(). Slabs are copied in order, so the result is laid out as if read in one
        // piece.
        String[] out = new String[(int) box.volume()];
        int at = 0;
        for (var slab : Op.slabs(box, READ_SLAB)) {
            // Each slab is a separate main-thread call, so other ticks can run between slabs.
            String[] part = sync(() -> bridge.read(world, slab));
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }

    /** Undoes the last `steps` of this player's history. Returns the count undone. */
    public int undo(Caller caller, int steps) {
        // With review on, undo drafts in this world instead.
        if (reviewOn()) return drafts.undo(caller.world(), steps);
        return sync(() -> bridge.undo(caller.id(), steps));
    }

    /** Set once the draft store exists. */
    public void setDrafts(Drafts drafts) { this.drafts = drafts; }
    public Drafts drafts() { return drafts; }
    /**
     * Whether edits become drafts for review by default.
     */
    public boolean reviewOn() { var d = drafts; return d != null && d.reviewOn(); }

    /**
     * Reads a set of boxes without freezing the tick doing it.
     *
     * <p>The async branch reads on the calling worker; the sync branch spreads the
     * reads across ticks by steps.
     */
    public me.velralor.minecraftaibuilder.common.RegionSnapshot readStepped(
            String world, java.util.List<Box> boxes, long perTick) {
        checkWorld(world);
        long volume = boxes.stream().mapToLong(Box::volume)
                .sum();
        if (volume > READ_SLAB) {
            memory.check(readCost(world, boxes), "read " + volume + " blocks",
                    "Use a smaller region, or wait 15 seconds for chunks loaded by earlier calls"
                            + " to be freed; more server memory lifts the limit.");
        }
        var s = new me.velralor.minecraftaibuilder.common.RegionSnapshot(boxes);
        if (bridge.async()) { s.readAll(bridge, world, perTick); return s; }
        CompletableFuture<me.velralor.minecraftaibuilder.common.RegionSnapshot> done =
                new CompletableFuture<>();
        new org.bukkit.scheduler.BukkitRunnable() {
            @Override public void run() {
                try {
                    if (s.step(bridge, world, perTick)) { cancel(); done.complete(s); }
                } catch (Throwable ex) {
                    // Any fault, out of memory included, must reach the waiting
                    // caller or it waits out the timeout.
                    cancel();
                    done.completeExceptionally(ex instanceof OutOfMemoryError
                            ? new EditException("the server ran out of memory reading the region;"
                                + " use a smaller one")
                            : ex);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
        try {
            return done.get(5, java.util.concurrent.TimeUnit.MINUTES);
        } catch (java.util.concurrent.ExecutionException ex) {
            throw ex.getCause() instanceof RuntimeException re ? re
                    : new EditException(String.valueOf(ex.getCause()));
        } catch (TimeoutException ex) {
            throw new EditException("reading the region took too long");
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new EditException("interrupted");
        }
    }

    public java.util.Optional<JobResult> job(String id) {
        synchronized (jobs) {
            Job job = jobs.get(id);
            return job == null ? java.util.Optional.empty() : java.util.Optional.of(job.snapshot());
        }
    }

    /**
     * How a build lands: {@code AUTO} follows the server's review setting,
     * {@code DIRECT} applies it to the world, {@code DRAFT} keeps it as a draft.
     */
    public enum Mode { AUTO, DIRECT, DRAFT }

    /** How to land a build; {@link #AUTO} follows the server's review setting and carries no links. */
    public record Options(Mode mode, String revertOf, String draftOf, String label) {
        public static final Options AUTO = new Options(Mode.AUTO, null, null, null);
    }

    /**
     * Validates the whole batch up front (fail fast, nothing half-applied),
     * then runs it as a job in the background.
     */
    public Job submit(Caller caller, java.util.List<Op> ops) {
        return submit(caller, ops, Options.AUTO);
    }

    public Job submit(Caller caller, java.util.List<Op> ops, Options options) {
        if (ops.isEmpty()) throw new EditException("no operations");
        // A draft when asked for, or by default when review is on; a server with
        // drafts off cannot be asked for one.
        boolean preview = options.mode() == Mode.DRAFT
                || options.mode() == Mode.AUTO && reviewOn();
        Drafts store = drafts;
        if (preview && store == null) throw new EditException("drafts are off on this server");
        // All validation runs before any memory is reserved or job registered, so a rejected batch
        // leaves no state behind.
        java.util.List<String> warnings = validate(caller, ops);
        // Split up front so the total is known before the run starts.
        java.util.List<Op> pieces = new java.util.ArrayList<>();
        java.util.List<Integer> owners = new java.util.ArrayList<>();
        // Lights read the placed blocks, so they are not split and run last.
        java.util.List<Op.Light> lights = new java.util.ArrayList<>();
        long total = 0;
        Box bounds = null;
        for (int i = 0; i < ops.size(); i++) {
            Box b = ops.get(i).bounds();
            bounds = bounds == null ? b : Box.of(
                    me.velralor.minecraftaibuilder.common.Vec3.min(bounds.min(), b.min()),
                    me.velralor.minecraftaibuilder.common.Vec3.max(bounds.max(), b.max()));
            if (ops.get(i) instanceof Op.Light light) {
                lights.add(light);
                continue;
            }
            // Every piece is at most blocksPerTick in size, which keeps a single tick near its
            // budget.
            for (Op piece : ops.get(i).split(config.blocksPerTick())) {
                pieces.add(piece);
                owners.add(i);
                total += piece.volume();
            }
        }
        var plan = new Plan(ops, pieces, owners.stream().mapToInt(Integer::intValue).toArray(),
                lights);

        // Snapshot the affected boxes only when a recorder exists and the edit
        // is not a draft.
        Recorder rec = preview ? null : recorder;
        var boxes = rec == null ? null : rec.boxes(caller, ops);
        var before = boxes == null ? null : new me.velralor.minecraftaibuilder.common.RegionSnapshot(boxes);
        // Memory to reserve: the edit itself, the chunks it must load, and the
        // history snapshot.
        long blocks = ops.stream().mapToLong(Op::volume).sum();
        // 100 bytes per edited block, 1.5 MB per unloaded chunk, and 40 bytes per block of the
        // history snapshot. This reservation is held until finish() closes it.
        long need = blocks * MemoryGuard.BYTES_PER_EDIT_BLOCK
                + unloadedChunks(caller.world(), ops.stream().map(Op::bounds).toList(),
                                 ops.stream().map(Op::volume).toList()) * MemoryGuard.BYTES_PER_CHUNK
                + (boxes == null ? 0 : boxes.stream()
                        .mapToLong(Box::volume).sum() * MemoryGuard.BYTES_PER_READ_BLOCK);
        // Reserving can throw here, before the job exists, so no job or listener event is left
        // unfinished.
        var held = memory.reserve(need, "edit up to " + blocks + " blocks",
                "Split the edit into smaller calls, or wait 15 seconds for chunks to unload."
                        + " Large edits also stay in WorldEdit's undo history (15 per player);"
                        + " //clearhistory frees them, and more server memory lifts the limit.");

        Job job = new Job("j" + nextJob.getAndIncrement(), warnings, caller, bounds, total);
        job.memory = held;
        job.revertOf = options.revertOf();
        job.draftOf = options.draftOf();
        job.label = options.label();
        job.preview = preview;
        if (before != null) job.phase = "snapshot";
        // This overrides "snapshot", since previews have no snapshot.
        if (preview) job.phase = "preview";
        Supplier<EditHandle> open = preview
                ? () -> bridge.preview(caller.id(), caller.world(),
                        store.overlay(caller.world()), store.maxVolume())
                : () -> bridge.begin(caller.id(), caller.world());
        // Registered before it is scheduled, so job(id) and listeners can already see it when the
        // first tick runs.
        synchronized (jobs) { jobs.put(job.id, job); }
        fire("job.start", job);

        // An async bridge runs the whole edit on a worker thread; otherwise the
        // work is spread over ticks.
        if (bridge.async()) {
            org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                    runAsync(caller, plan, job, before, open));
        } else {
            new TickRunner(caller, plan, job, before, open)
                    .runTaskTimer(plugin, 0L, 1L);
        }
        return job;
    }

    private void progress(Job job, long volume) {
        job.processed += volume;
        fire("job.progress", job);
    }

    /** The whole job on one worker thread: identical outcome, no tick loop. */
    private void runAsync(Caller caller, Plan plan, Job job,
                          me.velralor.minecraftaibuilder.common.RegionSnapshot before,
                          Supplier<EditHandle> open) {
        Throwable failure = null;
        int at = -1;
        EditHandle handle = null;
        try {
            handle = open.get();
            // Every piece is prepared before any is applied, so a prepare failure stops the job
            // before anything is placed.
            for (int i = 0; i < plan.pieces().size(); i++) {
                at = i;
                handle.prepare(plan.pieces().get(i));
            }
            at = -1;
            if (before != null) {
                // The before-snapshot is read after prepare but before the first apply, so it
                // holds the world as it was before the edit.
                before.readAll(bridge, caller.world(), recorder.readsPerTick());
                job.phase = "build";
                fire("job.progress", job);
            }
            for (int i = 0; i < plan.pieces().size(); i++) {
                at = i;
                var piece = plan.pieces().get(i);
                apply(handle, piece, job);
                progress(job, piece.volume());
            }
            at = -1;
            light(caller, handle, plan.lights(), job);
        } catch (Throwable t) {
            failure = t;
        }
        // Close before reading the result, so the read sees the finished edit.
        if (handle != null) {
            try {
                handle.close();
            } catch (Throwable t) {
                if (failure == null) {
                    failure = t;
                    // A close failure has no piece to blame.
                    at = -1;
                }
            }
        }
        RuntimeException error = failure == null ? null : plan.explain(failure, at);
        me.velralor.minecraftaibuilder.common.RegionSnapshot after = null;
        // An unfinished before-snapshot means the failure came before the build, so there is
        // nothing to compare.
        if (before != null && before.done()) {
            job.phase = "diff";
            try {
                after = before.fresh();
                after.readAll(bridge, caller.world(), recorder.readsPerTick());
            } catch (RuntimeException e) {
                // A failed read must not discard a build that already landed.
                plugin.getLogger().log(Level.WARNING,
                        "job " + job.id + ": could not read the result for history", e);
                after = null;
            }
        }
        complete(job, error, before, after, handle);
    }

    private void complete(Job job, RuntimeException error,
                          me.velralor.minecraftaibuilder.common.RegionSnapshot before,
                          me.velralor.minecraftaibuilder.common.RegionSnapshot after,
                          EditHandle handle) {
        if (job.preview) {
            RuntimeException failure = error;
            if (failure == null) {
                // Move the edit's changes into the draft store.
                try {
                    // Preview jobs always open their handle through bridge.preview, which is
                    // assumed to return a PreviewHandle.
                    BlockDiff diff = ((PreviewHandle) handle).changes();
                    job.changed = diff.size();
                    // drafts is non-null here because submit refused previews when the store was
                    // missing.
                    job.draft = drafts.add(job.caller.world(), new Draft.Entry(job.tool,
                            job.source, job.caller.name(), job.started, diff, job.label));
                } catch (RuntimeException e) {
                    // Storing the draft failed; report it as the job's error.
                    failure = e;
                }
            }
            finish(job, failure);
            return;
        }
        Recorder rec = recorder;
        if (rec == null) {
            finish(job, error);
            return;
        }
        Runnable record = () -> {
            try {
                // Without a complete read of the result, the job is recorded without a diff.
                BlockDiff diff = before != null && after != null && after.done()
                        ? me.velralor.minecraftaibuilder.common.RegionSnapshot.diff(before, after)
                        : null;
                job.phase = "done";
                // The history id is stored before finish(), so the job.end event can carry it.
                job.historyId = rec.record(provisional(job, error), diff,
                        before == null ? null : before.boxes(), diff == null ? null : after);
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING,
                        "job " + job.id + ": could not save history", e);
            }
            finish(job, error);
        };
        // Diffing and saving run off the main thread.
        if (org.bukkit.Bukkit.isPrimaryThread()) {
            org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(plugin, record);
        } else {
            record.run(); // already off the main thread
        }
    }

    private static JobInfo provisional(Job job, RuntimeException error) {
        JobInfo i = job.info();
        String message = error == null ? null
                : error.getMessage() == null ? error.toString() : error.getMessage();
        // The recorded entry already carries its final status and duration, even though the future
        // has not completed yet.
        return new JobInfo(i.id(), error == null ? "done" : "failed", "done", i.tool(),
                i.source(), i.caller(), i.world(), i.bounds(), i.total(), i.processed(),
                i.changed(), i.started(), System.currentTimeMillis() - i.started(), message,
                null, i.revertOf(), null, i.draftOf());
    }

    private void apply(EditHandle handle, Op piece, Job job) {
        int changed = handle.apply(piece);
        job.changed += changed;
        // A tree that grew nothing is the only zero-change case reported; the warning cap limits
        // it per job.
        if (changed == 0 && piece instanceof Op.Tree tree
                && job.warnings.stream().filter(w -> w.startsWith("no tree grew")).count()
                        < MAX_TREE_WARNINGS) {
            job.warnings.add("no tree grew at " + tree.at()
                    + ": it needs ground below and free space around");
        }
    }

    /** Places light sources where each light box needs them, reading the placed blocks. */
    private void light(Caller caller, EditHandle handle, java.util.List<Op.Light> lights, Job job) {
        for (Op.Light light : lights) {
            // Flush first so the read sees everything placed so far.
            handle.flush();
            // Read one block below and some headroom above the box, within the world.
            Box box = light.box();
            Box seen = box.withY(
                    Math.max(caller.minY(), box.min().y() - 1),
                    Math.min(caller.maxY(), box.max().y() + LIGHT_HEADROOM));
            // The widened box may exceed the read bound; the request itself
            // was checked against the same bound.
            if (seen.volume() > config.maxReadVolume()) seen = box;
            var spots = Lighting.place(seen, lightRead(caller.world(), seen, handle),
                    emitted(light.block()), box.max().y());
            if (spots.isEmpty()) continue;
            // Light sources are counted in the job's changed total, but not in processed or total.
            job.changed += handle.apply(new Op.Blocks(spots.stream()
                    .map(p -> new Op.BlockAt(p, light.block())).toList()));
        }
    }

    /**
     * Reads for the light scan: a draft edit sees drafts and its own changes applied, a direct edit
     * the world it writes to.
     */
    private String[] lightRead(String world, Box box, EditHandle handle) {
        if (handle instanceof PreviewHandle preview) {
            String[] states = readWorld(world, box);
            drafts.overlay(world, box, states);
            // Layer order matters: world, then stored drafts, then this edit's own pending changes
            // on top.
            return preview.changes().overlay(box, states, true);
        }
        return readWorld(world, box);
    }

    /** Light level a block emits: a light block's level property, else the block's known value. */
    private static int emitted(String block) {
        BlockState state = BlockState.parse(block);
        if (state.type().equals("light")) {
            // A light block without a level property emits 15. A non-numeric level throws
            // NumberFormatException, which validate treats as no light.
            return Integer.parseInt(state.props().getOrDefault("level", "15"));
        }
        return BlockTraits.light(block);
    }

    /** Waits up to the configured time for the job, else returns its progress so far. */
    public JobResult await(Job job) {
        try {
            return job.future.get(config.jobWaitSeconds(), java.util.concurrent.TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return job.snapshot();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return job.snapshot();
        } catch (java.util.concurrent.ExecutionException e) {
            // ms is 0 here because the future failed without a result to take a duration from.
            return new JobResult(job.id, "failed", job.changed, 0, String.valueOf(e.getCause()),
                    job.warnings, job.draft);
        }
    }

    private void finish(Job job, RuntimeException error) {
        // The reservation is released before the future completes, so a waiter that submits again
        // right away can find the room free.
        if (job.memory != null) job.memory.close();
        long ms = System.currentTimeMillis() - job.started;
        if (error == null) {
            job.future.complete(new JobResult(job.id, "done", job.changed, ms, null, job.warnings,
                    job.draft));
        } else {
            // Anything other than a described EditException is unexpected: keep
            // it findable in the server log.
            Throwable root = error instanceof EditException && error.getCause() != null
                    ? error.getCause() : error;
            if (!(root instanceof EditException)) {
                plugin.getLogger().log(Level.WARNING, "job " + job.id + " failed", root);
            }
            // An error without a message reports its type instead.
            String message = error.getMessage() == null ? error.toString() : error.getMessage();
            job.future.complete(new JobResult(job.id, "failed", job.changed, ms, message,
                    job.warnings, job.draft));
        }
        // The phase is set after the future completes; listeners get job.end with phase "done".
        job.phase = "done";
        fire("job.end", job);
    }

    /** Runs a job on the main thread, a block budget per tick. */
    private final class TickRunner extends org.bukkit.scheduler.BukkitRunnable {
        private final Caller caller;
        private final Plan plan;
        private final Job job;
        private final me.velralor.minecraftaibuilder.common.RegionSnapshot before;
        private final Supplier<EditHandle> open;
        private me.velralor.minecraftaibuilder.common.RegionSnapshot after;
        private EditHandle handle; // opened on the first tick
        private int next;
        private boolean closed;
        private RuntimeException failure;

        /** Set once the job is handed to complete(), so a late fault cannot complete it again. */
        private boolean completed;

        TickRunner(Caller caller, Plan plan, Job job,
                   me.velralor.minecraftaibuilder.common.RegionSnapshot before,
                   Supplier<EditHandle> open) {
            this.caller = caller;
            this.plan = plan;
            this.job = job;
            this.before = before;
            this.open = open;
        }

        @Override
        public void run() {
            try {
                tick();
            } catch (Throwable t) {
                // A fault here must still complete the job, or its future and
                // memory reservation stay held.
                cancel();
                // Once complete() has been called, a later fault only stops the timer.
                if (completed) return; // a finished job must not change its answer
                completed = true;
                if (!closed && handle != null) try { handle.close(); } catch (Throwable ignored) { }
                // An error already recorded by build() wins over the fault that happened after it.
                complete(job, failure != null ? failure : plan.explain(t, -1), before, null, handle);
            }
        }

        private void tick() {
            // build() runs until closed; the after-read then continues on later ticks.
            if (!closed) build();
            if (!closed) return;
            if (after != null && !after.done()) {
                // A failed read must not lose the history entry the build earned.
                try {
                    // Returns while unfinished, so the timer calls again next tick.
                    if (!after.step(bridge, caller.world(), recorder.readsPerTick())) return;
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.WARNING,
                            "job " + job.id + ": could not read the result for history", e);
                    after = null;
                }
            }
            cancel();
            completed = true;
            complete(job, failure, before, after, handle);
        }

        private void build() {
            int at = -1;
            java.util.List<Op> pieces = plan.pieces();
            try {
                if (handle == null) {
                    handle = open.get();
                    for (int i = 0; i < pieces.size(); i++) {
                        at = i;
                        handle.prepare(pieces.get(i));
                    }
                    at = -1;
                }
                // The "before" snapshot reads its whole region before the first
                // block moves; spread over ticks rather than stalling one of them.
                if (before != null && !before.done()) {
                    if (!before.step(bridge, caller.world(), recorder.readsPerTick())) {
                        fire("job.progress", job); // the board shows read progress
                        return;
                    }
                    job.phase = "build";
                    fire("job.progress", job);
                    // The tick that finishes the snapshot places nothing, so a single tick never
                    // both reads and builds.
                    return;
                }
                long budget = config.blocksPerTick();
                long applied = 0;
                // The budget check comes before each piece, so one tick can go past it by at most
                // one piece, and pieces are no larger than blocksPerTick.
                while (next < pieces.size() && budget > 0) {
                    at = next;
                    var piece = pieces.get(next++);
                    apply(handle, piece, job);
                    budget -= piece.volume();
                    applied += piece.volume();
                }
                at = -1;
                handle.flush();
                progress(job, applied);
                if (next >= pieces.size()) {
                    // Lights go last, then the edit is closed.
                    light(caller, handle, plan.lights(), job);
                    // close() is in the try, so a close failure is reported as an error with no
                    // piece blamed.
                    handle.close();
                    closeDone(null);
                }
            } catch (Throwable e) {
                // Close the edit and finish with the error.
                if (handle != null) {
                    try { handle.close(); } catch (Throwable ignored) { }
                }
                closeDone(plan.explain(e, at));
            }
        }

        private void closeDone(RuntimeException error) {
            closed = true;
            failure = error;
            // The after-read only runs when a full before-snapshot exists; a failure during the
            // snapshot phase skips it.
            if (before != null && before.done()) {
                after = before.fresh();
                job.phase = "diff";
                fire("job.progress", job);
            }
        }
    }

    /** Rejects the whole batch up front: ops before a bad one must not half-apply. */
    private java.util.List<String> validate(Caller caller, java.util.List<Op> ops) {
        String world = caller.world();
        checkWorld(world);
        java.util.List<String> warnings = new java.util.ArrayList<>();
        for (Op op : ops) {
            long volume = op.volume();
            if (volume > config.maxVolumePerOp()) {
                throw new EditException(op.kind() + " touches ~" + volume
                        + " blocks; max per op is " + config.maxVolumePerOp());
            }
            // A light reads its whole region, so it is held to the read limit.
            if (op instanceof Op.Light light) {
                if (volume > config.maxReadVolume()) {
                    throw new EditException("light region is " + volume
                            + " blocks; max is " + config.maxReadVolume());
                }
                int emit;
                try {
                    emit = emitted(light.block());
                } catch (NumberFormatException e) {
                    emit = 0;
                }
                // Levels outside 1..15 cannot be placed as light; 0 also covers unknown blocks and
                // bad level text.
                if (emit < 1 || emit > 15) {
                    throw new EditException("'" + light.block() + "' gives no light;"
                            + " use torch, lantern, glowstone, sea_lantern, end_rod or light");
                }
            }
            Box bounds = op.bounds();
            checkZone(world, bounds);
            // Ops outside the world's height fail, except spheres and pyramids,
            // which only get a warning.
            String what = outsideHeight(caller, bounds, op.kind());
            if (what != null) {
                // Spheres and pyramids are clipped at the height limit instead of being refused.
                if (!(op instanceof Op.Sphere) && !(op instanceof Op.Pyramid)) {
                    throw new EditException(what);
                }
                warnings.add(what + "; the part outside was cut off");
            }
        }
        // Block checks run last, after all the hard limits have passed for every op.
        warnings.addAll(me.velralor.minecraftaibuilder.common.BlockCheck.check(bridge.catalog(), ops));
        return warnings;
    }

    /**
     * Vets a region an edit will touch but no submitted op names, with the same
     * three gates (world allowlist, build zone, world-height bounds).
     */
    public void checkEditable(Caller caller, Box bounds, String what) {
        checkWorld(caller.world());
        checkZone(caller.world(), bounds);
        String problem = outsideHeight(caller, bounds, what);
        if (problem != null) throw new EditException(problem);
    }

    private void checkZone(String world, Box bounds) {
        if (config.zone() != null
                && (!config.zoneWorld().equals(world) || !config.zone().contains(bounds))) {
            throw new EditException("edit " + bounds + " is outside the build zone "
                    + config.zoneWorld() + " " + config.zone());
        }
    }

    private static String outsideHeight(Caller caller, Box bounds, String what) {
        // Both ends are inclusive: a box from y -64 to 319 passes in a world whose minY is -64 and
        // maxY is 319, and one reaching y 320 does not.
        if (bounds.min().y() >= caller.minY() && bounds.max().y() <= caller.maxY()) return null;
        return what + " covers y " + bounds.min().y() + ".." + bounds.max().y() + " but world '"
                + caller.world() + "' only allows y " + caller.minY() + ".." + caller.maxY()
                + " (Minecraft " + minecraftVersion() + ")";
    }

    private void checkWorld(String world) {
        // An empty allowlist permits every world.
        if (!config.allowedWorlds().isEmpty() && !config.allowedWorlds().contains(world)) {
            throw new EditException("world '" + world + "' is not in safety.allowed-worlds");
        }
    }

    public java.util.List<String> worlds() {
        return sync(() -> org.bukkit.Bukkit.getWorlds().stream()
                .map(org.bukkit.World::getName).toList());
    }
}
