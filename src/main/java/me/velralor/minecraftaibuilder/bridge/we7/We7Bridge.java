/*
 * Adapts the plugin's edit interface to the WorldEdit 7 API on Bukkit, resolving players, worlds
 * and WorldEdit sessions from UUIDs and names. begin() wraps an EditSession on the real world in a
 * Handle, and preview() wraps one whose world is a DryWorld backed by a DryRunStore, so changes()
 * returns a diff instead of touching the world. Handle parses pattern, mask and block strings,
 * dispatches each Op to the matching EditSession call, and on close records the session for undo
 * unless it is a dry run. read() and readSchematic() walk a volume in y, then z, then x order and
 * turn each state into the compact string form that defaultState() and the catalog also deal in.
 */
package me.velralor.minecraftaibuilder.bridge.we7;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.EditSessionBuilder;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.extent.transform.BlockTransformExtent;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.math.convolution.GaussianKernel;
import com.sk89q.worldedit.math.convolution.HeightMap;
import com.sk89q.worldedit.math.convolution.HeightMapFilter;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Polygonal2DRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.util.TreeGenerator;
import com.sk89q.worldedit.util.eventbus.EventBus;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;

import me.velralor.minecraftaibuilder.common.BlockCatalog;
import me.velralor.minecraftaibuilder.common.BlockDiff;
import me.velralor.minecraftaibuilder.common.Blueprint;
import me.velralor.minecraftaibuilder.common.Box;
import me.velralor.minecraftaibuilder.common.DryRunStore;
import me.velralor.minecraftaibuilder.common.EditException;
import me.velralor.minecraftaibuilder.common.EditHandle;
import me.velralor.minecraftaibuilder.common.Op;
import me.velralor.minecraftaibuilder.common.PreviewHandle;
import me.velralor.minecraftaibuilder.common.Schematic;
import me.velralor.minecraftaibuilder.common.SelectionInfo;
import me.velralor.minecraftaibuilder.common.Vec3;
import me.velralor.minecraftaibuilder.common.WorldEditBridge;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * WorldEdit-7-compatible bridge. Serves WorldEdit itself and FastAsyncWorldEdit through the
 * {@code com.sk89q} API.
 */
public final class We7Bridge implements WorldEditBridge {

    /**
     * Set at construction; it picks the name prefix, is returned by async(), and makes preview()
     * refuse to run.
     */
    private final boolean fawe;
    private final BlockCatalog catalog;

    public We7Bridge(boolean fawe) {
        this.fawe = fawe;
        // The catalog label uses only the part of Bukkit's version string before the first hyphen.
        this.catalog = new We7BlockCatalog("Minecraft " + Bukkit.getBukkitVersion().split("-")[0]);
    }

    @Override
    public BlockCatalog catalog() {
        return catalog;
    }

    @Override
    public String name() {
        return (fawe ? "FastAsyncWorldEdit " : "WorldEdit ") + WorldEdit.getVersion();
    }

    @Override
    public boolean async() {
        return fawe;
    }

    // ---- actors & worlds ------------------------------------------------------------------

    private static Actor actor(UUID id) {
        // A null id or a player who is not online falls back to the console sender, so such edits
        // and undos share the console's WorldEdit session.
        Player player = id == null ? null : Bukkit.getPlayer(id);
        return player != null ? BukkitAdapter.adapt(player) : BukkitAdapter.adapt(Bukkit.getConsoleSender());
    }

    private static LocalSession session(Actor actor) {
        // undo() walks this session's history and Handle.close() records into it, so an edit can
        // only be undone through an id that resolves to the same actor.
        return WorldEdit.getInstance().getSessionManager().get(actor);
    }

    private static World world(String name) {
        org.bukkit.World world = Bukkit.getWorld(name);
        if (world == null) {
            // Unknown world names fail fast, before any actor, session or edit session is created.
            throw new EditException("unknown world '" + name + "'");
        }
        return BukkitAdapter.adapt(world);
    }

    // ---- selection --------------------------------------------------------------------------

    @Override
    public Optional<SelectionInfo> selection(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) {
            // Selections are only looked up for online players; offline ids give no selection
            // rather than an error.
            return Optional.empty();
        }
        LocalSession session = session(BukkitAdapter.adapt(player));
        World world = session.getSelectionWorld();
        // A session that has never selected anything has no selection world.
        if (world == null) {
            return Optional.empty();
        }
        try {
            Region region = session.getSelection(world);
            List<int[]> points = new ArrayList<>();
            // Only polygonal selections report their corner points as x/z pairs; every other shape
            // gets an empty list.
            if (region instanceof Polygonal2DRegion poly) {
                for (BlockVector2 p : poly.getPoints()) {
                    points.add(new int[]{p.getBlockX(), p.getBlockZ()});
                }
            }
            return Optional.of(new SelectionInfo(world.getName(),
                    session.getRegionSelector(world).getTypeName(),
                    Box.of(vec(region.getMinimumPoint()), vec(region.getMaximumPoint())),
                    region.getVolume(), points));
        } catch (IncompleteRegionException e) {
            // A selection with too few points set counts as no selection, not as a failure.
            return Optional.empty();
        }
    }

    // ---- edits ------------------------------------------------------------------------------

    @Override
    public EditHandle begin(UUID actorId, String worldName) {
        World world = world(worldName);
        Actor actor = actor(actorId);
        LocalSession session = session(actor);
        // maxBlocks(-1) is WorldEdit's value for no change limit on this session.
        EditSession edit = WorldEdit.getInstance().newEditSessionBuilder()
                .world(world).actor(actor).maxBlocks(-1).build();
        // dryRun false means close() will remember the session so undo() can revert it.
        return new Handle(world, actor, session, edit, false);
    }

    /**
     * Block changes land on a {@link DryWorld} wrapper instead of the real world, so the normal
     * pipeline of every generator/parser code path runs unmodified while only the diff is kept.
     * FAWE is refused outright: it writes around the world API, so a dry run could not be
     * guaranteed. The edit session is never remembered in the undo history.
     */
    @Override
    public PreviewHandle preview(UUID actorId, String worldName, Function<Vec3, String> overlay, long maxBlocks) {
        if (fawe) {
            throw new EditException("drafts need WorldEdit: FastAsyncWorldEdit writes around the world API, so a dry run cannot be guaranteed");
        }
        World world = world(worldName);
        Actor actor = actor(actorId);
        LocalSession session = session(actor);
        // This context parses the strings kept in the store back into states; unlike
        // Handle.context() it binds no extent or LocalSession.
        ParserContext ctx = new ParserContext();
        ctx.setActor(actor);
        ctx.setWorld(world);
        ctx.setRestricted(false);
        // The store is given the overlay, a string-to-state parser that turns unknown blocks into
        // EditException, compact as the state-to-string form, and the block cap.
        DryRunStore<BlockState> store = new DryRunStore<>(overlay,
                state -> {
                    try {
                        return WorldEdit.getInstance().getBlockFactory()
                                .parseFromInput(state, ctx).toImmutableState();
                    } catch (InputParseException e) {
                        throw new EditException("draft holds a block this server does not know: " + state);
                    }
                },
                We7Bridge::compact, maxBlocks);
        // The dry session uses a private event bus where available and writes into DryWorld, which
        // routes block changes into the store.
        EditSession edit = privateBuilder().world(DryWorld.wrap(world, store)).actor(actor).maxBlocks(-1).build();
        // dryRun true keeps close() from adding this session to the undo history.
        Handle handle = new Handle(world, actor, session, edit, true);
        // Each edit call is delegated to the Handle; only changes() is added, reading the diff
        // collected in the store.
        return new PreviewHandle() {
            @Override public void prepare(Op op) { handle.prepare(op); }
            @Override public int apply(Op op) { return handle.apply(op); }
            @Override public int paste(Blueprint blueprint, Vec3 origin, int rotation) {
                return handle.paste(blueprint, origin, rotation);
            }
            @Override public void flush() { handle.flush(); }
            @Override public void close() { handle.close(); }
            @Override public BlockDiff changes() {
                return store.diff();
            }
        };
    }

    /** An edit session builder on a private event bus; falls back to the normal builder if that constructor is unavailable. */
    private static EditSessionBuilder privateBuilder() {
        // The EditSessionBuilder(EventBus) constructor is not public, so reflection is needed to
        // reach it. Any failure falls back to the shared builder, which still writes into DryWorld
        // but without isolation from other listeners.
        try {
            // Both reflective failures and runtime failures such as access denial are caught below
            // and answered with the ordinary builder.
            Constructor<EditSessionBuilder> constructor =
                    EditSessionBuilder.class.getDeclaredConstructor(EventBus.class);
            constructor.setAccessible(true);
            return constructor.newInstance(new EventBus());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return WorldEdit.getInstance().newEditSessionBuilder();
        }
    }

    @Override
    public int undo(UUID actorId, int steps) {
        Actor actor = actor(actorId);
        LocalSession session = session(actor);
        int done = 0;
        // Stops early when the history runs out (undo returns null), so the result can be less
        // than steps; a steps value of zero or less undoes nothing and returns 0.
        while (done < steps && session.undo(null, actor) != null) {
            done++;
        }
        return done;
    }

    // ---- read region + schematic files -------------------------------------------------------

    @Override
    public String[] read(String worldName, Box box) {
        World world = world(worldName);
        // Cells are stored y-major, then z, then x: for a 2x2x2 box the cell at (min.x+1, min.y,
        // min.z+1) lands at index (0*2 + 1)*2 + 1 = 3.
        String[] out = new String[(int) box.volume()];
        // Most cells are duplicates of a handful of states; name each distinct state once.
        Map<BlockState, String> names = new IdentityHashMap<>();
        int i = 0;
        for (int y = box.min().y(); y <= box.max().y(); y++) {
            for (int z = box.min().z(); z <= box.max().z(); z++) {
                for (int x = box.min().x(); x <= box.max().x(); x++) {
                    // The map is keyed by reference, so a state object seen again skips compact;
                    // two equal but distinct instances are simply named twice, with the same
                    // result.
                    out[i++] = names.computeIfAbsent(world.getBlock(BlockVector3.at(x, y, z)), We7Bridge::compact);
                }
            }
        }
        return out;
    }

    @Override
    public Schematic readSchematic(Path file, long maxVolume) {
        ClipboardFormat format = ClipboardFormats.findByFile(file.toFile());
        // Unrecognised formats are rejected before the file is opened.
        if (format == null) {
            throw new EditException(file.getFileName() + " is not a schematic format WorldEdit knows");
        }
        Clipboard clipboard;
        // Both the stream and the reader are closed by try-with-resources, and any IOException,
        // from opening or reading, becomes an EditException with the file name.
        try (InputStream in = Files.newInputStream(file);
             ClipboardReader reader = format.getReader(in)) {
            clipboard = reader.read();
        } catch (IOException e) {
            throw new EditException("cannot read " + file.getFileName() + ": " + e.getMessage());
        }
        BlockVector3 min = clipboard.getRegion().getMinimumPoint();
        BlockVector3 max = clipboard.getRegion().getMaximumPoint();
        // Sizes are inclusive of both corners: a region from x=0 to x=9 is 10 wide.
        int sx = max.getBlockX() - min.getBlockX() + 1;
        int sy = max.getBlockY() - min.getBlockY() + 1;
        int sz = max.getBlockZ() - min.getBlockZ() + 1;
        // The product is taken in long so a large clipboard cannot overflow int before the limit
        // check.
        long volume = (long) sx * sy * sz;
        if (volume > maxVolume) {
            throw new EditException(file.getFileName() + " has " + volume + " blocks; max per op is " + maxVolume);
        }
        // Same y, z, x order as read(), with offsets counted from the clipboard region's minimum
        // corner rather than its origin.
        String[] states = new String[(int) volume];
        int i = 0;
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    states[i++] = compact(clipboard.getBlock(min.add(x, y, z)));
                }
            }
        }
        return new Schematic(sx, sy, sz, states);
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A block type's default state string, or the input itself if the type is unknown. */
    @Override
    public String defaultState(String type) {
        // The input is treated as a bare id and given the minecraft: namespace; when no type
        // matches, the input comes back unchanged.
        BlockType block = BlockTypes.get("minecraft:" + type);
        return block == null ? type : block.getDefaultState().getAsString();
    }

    /** {@code oak_stairs[facing=south,half=top]}-style denotation of a block's non-default states, without the {@code minecraft:} namespace. */
    private static String compact(BlockState state) {
        String id = state.getBlockType().getId();
        // Only the minecraft: namespace is stripped; ids in any other namespace keep theirs.
        StringBuilder sb = new StringBuilder(id.startsWith("minecraft:") ? id.substring(10) : id);
        Map<Property<?>, Object> defaults = state.getBlockType().getDefaultState().getStates();
        boolean first = true;
        for (Map.Entry<Property<?>, Object> entry : state.getStates().entrySet()) {
            // Properties equal to the type's default are left out: a stair with facing=south,
            // half=top and everything else default becomes oak_stairs[facing=south,half=top] when
            // the default has facing=north and half=bottom.
            if (Objects.equals(entry.getValue(), defaults.get(entry.getKey()))) {
                continue;
            }
            sb.append(first ? '[' : ',').append(entry.getKey().getName()).append('=')
                    .append(String.valueOf(entry.getValue()).toLowerCase(Locale.ROOT));
            first = false;
        }
        // If every property was default, no bracket was opened and the bare id is returned, for
        // example stone.
        return first ? sb.toString() : sb.append(']').toString();
    }

    private static TreeGenerator.TreeType tree(String name) {
        // Spaces become underscores; if that is not an alias, the underscores are also dropped, so
        // Dark Oak tries dark_oak and then darkoak.
        String key = name.toLowerCase(Locale.ROOT).replace(" ", "_");
        TreeGenerator.TreeType type = TreeGenerator.TreeType.lookup(key);
        if (type == null) {
            type = TreeGenerator.TreeType.lookup(key.replace("_", ""));
        }
        if (type == null) {
            // The error lists the primary aliases sorted alphabetically through the TreeSet.
            throw new EditException("unknown tree '" + name + "'; use "
                    + String.join(", ", new TreeSet<>(TreeGenerator.TreeType.getPrimaryAliases())));
        }
        return type;
    }

    private static BlockVector3 vec(Vec3 v) {
        return BlockVector3.at(v.x(), v.y(), v.z());
    }

    private static Vec3 vec(BlockVector3 v) {
        return new Vec3(v.getBlockX(), v.getBlockY(), v.getBlockZ());
    }

    private static Region region(World world, Box box) {
        // Both box corners are inclusive in the cuboid region.
        return new CuboidRegion(world, vec(box.min()), vec(box.max()));
    }

    /**
     * One in-flight edit on an {@link EditSession}. Parsed patterns and blocks are cached per
     * input string; the session is remembered for undo on close unless it is a dry run.
     */
    private static final class Handle implements EditHandle {

        private final World world;
        private final Actor actor;
        private final LocalSession session;
        private final EditSession edit;
        private final boolean dryRun;
        /**
         * Pattern and block caches live for one Handle, so a string repeated across ops is parsed
         * once; masks are not cached.
         */
        private final Map<String, Pattern> patterns = new HashMap<>();
        private final Map<String, BaseBlock> blocks = new HashMap<>();

        Handle(World world, Actor actor, LocalSession session, EditSession edit, boolean dryRun) {
            this.world = world;
            this.actor = actor;
            this.session = session;
            this.edit = edit;
            this.dryRun = dryRun;
        }

        /**
         * A fresh context is built for each parse, bound to this handle's world, actor, edit
         * session and LocalSession, with restrictions off.
         */
        private ParserContext context() {
            ParserContext ctx = new ParserContext();
            ctx.setActor(actor);
            ctx.setWorld(world);
            ctx.setExtent(edit);
            ctx.setSession(session);
            ctx.setRestricted(false);
            ctx.setPreferringWildcard(false);
            return ctx;
        }

        private Pattern pattern(String input) {
            // When parsing throws, computeIfAbsent stores nothing, so the failure repeats on the
            // next call with the same input.
            return patterns.computeIfAbsent(input, in -> {
                try {
                    return WorldEdit.getInstance().getPatternFactory().parseFromInput(in, context());
                } catch (InputParseException e) {
                    throw new EditException("bad pattern '" + in + "': " + e.getMessage());
                }
            });
        }

        private Mask mask(String input) {
            try {
                return WorldEdit.getInstance().getMaskFactory().parseFromInput(input, context());
            } catch (InputParseException e) {
                throw new EditException("bad mask '" + input + "': " + e.getMessage());
            }
        }

        private BaseBlock block(String input) {
            return blocks.computeIfAbsent(input, in -> {
                try {
                    return WorldEdit.getInstance().getBlockFactory().parseFromInput(in, context());
                } catch (InputParseException e) {
                    throw new EditException("bad block '" + in + "': " + e.getMessage());
                }
            });
        }

        @Override
        public void prepare(Op op) {
            // prepare() runs every parse that apply() would need, so a bad tree name, pattern,
            // block or mask fails before any block is changed, and it fills the caches apply()
            // reads.
            if (op instanceof Op.Tree opTree) {
                tree(opTree.type());
            }
            if (op instanceof Op.Blocks) {
                // Op.Blocks entries are placed through block(), so they are checked and cached
                // with the block parser here.
                op.patterns().forEach(this::block); // direct placements parse blocks, not patterns
            } else {
                op.patterns().forEach(this::pattern);
            }
            op.masks().forEach(this::mask);
        }

        @Override
        public int apply(Op op) {
            try {
                if (op instanceof Op.Fill f) {
                    // Each branch returns WorldEdit's count of changed blocks for its op.
                    return edit.setBlocks(region(world, f.box()), pattern(f.pattern()));
                } else if (op instanceof Op.Walls w) {
                    return edit.makeWalls(region(world, w.box()), pattern(w.pattern()));
                } else if (op instanceof Op.Outline o) {
                    return edit.makeCuboidFaces(region(world, o.box()), pattern(o.pattern()));
                } else if (op instanceof Op.Replace r) {
                    return edit.replaceBlocks(region(world, r.box()), mask(r.from()), pattern(r.pattern()));
                } else if (op instanceof Op.Cylinder c) {
                    // The ops carry a hollow flag while WorldEdit takes a filled flag, hence the
                    // negation.
                    return edit.makeCylinder(vec(c.base()), pattern(c.pattern()),
                            c.radiusX(), c.radiusZ(), c.height(), !c.hollow());
                } else if (op instanceof Op.Sphere s) {
                    return edit.makeSphere(vec(s.center()), pattern(s.pattern()),
                            s.radiusX(), s.radiusY(), s.radiusZ(), !s.hollow());
                } else if (op instanceof Op.Pyramid p) {
                    return edit.makePyramid(vec(p.base()), pattern(p.pattern()), p.size(), !p.hollow());
                } else if (op instanceof Op.Line ln) {
                    // The last argument asks WorldEdit for a filled line.
                    return edit.drawLine(pattern(ln.pattern()), vec(ln.from()), vec(ln.to()), ln.thickness(), true);
                } else if (op instanceof Op.Blocks b) {
                    int changed = 0;
                    for (Op.BlockAt at : b.blocks()) {
                        // Only positions whose block actually changed are counted.
                        if (edit.setBlock(vec(at.pos()), block(at.state()))) {
                            changed++;
                        }
                    }
                    return changed;
                } else if (op instanceof Op.Smooth s) {
                    // A null mask lets the height map consider every column in the box.
                    HeightMap map = new HeightMap(edit, region(world, s.box()), (Mask) null);
                    // The Gaussian kernel has radius 5 and sigma 1.0, applied the given number of
                    // iterations.
                    return map.applyFilter(new HeightMapFilter(new GaussianKernel(5, 1.0)), s.iterations());
                } else if (op instanceof Op.Paste p) {
                    return paste(p.blueprint(), p.origin(), p.rotation());
                } else if (op instanceof Op.Tree t) {
                    // No tree is planted over air; the op reports 0 changes instead of failing.
                    if (edit.getBlock(vec(t.at().add(0, -1, 0))).getBlockType().getMaterial().isAir()) {
                        return 0;
                    }
                    int before = edit.getBlockChangeCount();
                    // Counts the session's changes made by generation; a successful generate that
                    // changed nothing countable still reports 1.
                    return tree(t.type()).generate(edit, vec(t.at())) ? Math.max(1, edit.getBlockChangeCount() - before) : 0;
                }
                throw new EditException("unsupported op " + op.getClass().getSimpleName());
            } catch (MaxChangedBlocksException e) {
                throw new EditException("WorldEdit block limit reached: " + e.getMessage());
            }
        }

        @Override
        public int paste(Blueprint blueprint, Vec3 origin, int rotation) {
            // The transform rotates about the y axis through the blueprint's local origin by the
            // negated rotation.
            AffineTransform transform = new AffineTransform().rotateY(-rotation);
            // Find the rotated footprint's minimum x/z from its four corners, so the rotated
            // blueprint's minimum corner lands on the origin.
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            // With a 3x2 footprint rotated 180 the corners map to (0,0), (-2,0), (0,-1), (-2,-1),
            // so minX=-2 and minZ=-1; for origin (10,64,20) that gives offX=12, offZ=21, and
            // blueprint cell (2,y,1) lands exactly on x=10, z=20.
            for (int[] corner : new int[][]{{0, 0}, {blueprint.sizeX() - 1, 0},
                    {0, blueprint.sizeZ() - 1}, {blueprint.sizeX() - 1, blueprint.sizeZ() - 1}}) {
                Vector3 rotated = transform.apply(Vector3.at(corner[0], 0, corner[1]));
                minX = Math.min(minX, (int) Math.round(rotated.getX()));
                minZ = Math.min(minZ, (int) Math.round(rotated.getZ()));
            }
            int offX = origin.x() - minX;
            int offZ = origin.z() - minZ;
            // A one-element array lets the lambda increment the count.
            int[] changed = {0};
            blueprint.forEachCell((x, y, z, input) -> {
                Vector3 rotated = transform.apply(Vector3.at(x, 0, z));
                BlockVector3 pos = BlockVector3.at(
                        (int) Math.round(rotated.getX()) + offX, origin.y() + y,
                        (int) Math.round(rotated.getZ()) + offZ);
                // Each cell string is resolved through the pattern cache at its final position,
                // then the block itself is passed through the same transform so direction-bearing
                // properties turn with the footprint.
                BaseBlock block = BlockTransformExtent.transform(pattern(input).applyBlock(pos), transform);
                try {
                    if (edit.setBlock(pos, block)) {
                        changed[0]++;
                    }
                } catch (MaxChangedBlocksException e) {
                    // The checked limit exception cannot leave the lambda, so it is rethrown as
                    // the unchecked EditException, matching apply().
                    throw new EditException("WorldEdit block limit reached: " + e.getMessage());
                }
            });
            return changed[0];
        }

        @Override
        public void flush() {
            // Pushes changes this session has queued out to its world, which for a dry run is the
            // DryWorld store.
            edit.flushSession();
        }

        @Override
        public void close() {
            // The session is closed first and only then remembered for undo, and a dry run is
            // never remembered.
            edit.close();
            if (!dryRun) {
                session.remember(edit);
            }
        }
    }
}
