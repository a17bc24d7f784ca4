/*
 * Connects the plugin's WorldEditBridge to the WorldEdit 6 API, which FastAsyncWorldEdit also
 * exposes. It looks up worlds and the acting player or console, reads blocks and schematics, and
 * turns legacy id/data pairs into modern state names through LegacyNames. begin hands out a Handle
 * on a queued EditSession tied to the owner's session. preview builds the same Handle over a world
 * wrapped by DryWorld with a DryRunStore, and changes() reports that store's diff. Handle parses
 * patterns, masks and blocks with the request singleton set, caches pattern and block parses, and
 * close() flushes the queue and, for live edits only, records the edit for undo.
 */
package me.velralor.minecraftaibuilder.bridge.we6;

import com.sk89q.worldedit.BlockVector2D;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.bukkit.BukkitUtil;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.event.extent.EditSessionEvent;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.inventory.BlockBag;
import com.sk89q.worldedit.extent.transform.BlockTransformExtent;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.function.pattern.Patterns;
import com.sk89q.worldedit.math.convolution.GaussianKernel;
import com.sk89q.worldedit.math.convolution.HeightMap;
import com.sk89q.worldedit.math.convolution.HeightMapFilter;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Polygonal2DRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.session.request.Request;
import com.sk89q.worldedit.util.TreeGenerator;
import com.sk89q.worldedit.util.eventbus.EventBus;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.registry.BlockRegistry;
import com.sk89q.worldedit.world.registry.LegacyWorldData;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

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

/** WorldEdit 6 / FastAsyncWorldEdit (WE6 API) backend. */
public final class We6Bridge implements WorldEditBridge {

    /**
     * Looked up by the plugin name "WorldEdit" and cast, so the constructor fails if that plugin
     * is missing or is not a WorldEditPlugin.
     */
    private final WorldEditPlugin plugin;
    /**
     * Chooses the FastAsyncWorldEdit behaviour: async() returns it, name() reads it, and preview()
     * refuses to run when it is set.
     */
    private final boolean fawe;
    private final BlockCatalog catalog;

    public We6Bridge(boolean fawe) {
        this.plugin = (WorldEditPlugin) Bukkit.getPluginManager().getPlugin("WorldEdit");
        this.fawe = fawe;
        // The catalog label keeps only the part of the Bukkit version string before its first
        // hyphen.
        this.catalog = new We6BlockCatalog(
                LegacyNames.table(),
                "Minecraft " + Bukkit.getBukkitVersion().split("-")[0]);
    }

    @Override
    public BlockCatalog catalog() {
        return catalog;
    }

    /** Answered from the shared legacy name table. */
    @Override
    public String defaultState(String type) {
        return LegacyNames.table().defaultState(type);
    }

    @Override
    public String name() {
        // The product prefix comes from the fawe flag, followed by whatever version the WorldEdit
        // plugin declares.
        return (fawe ? "FastAsyncWorldEdit (WE6 API) " : "WorldEdit ") + plugin.getDescription().getVersion();
    }

    @Override
    public boolean async() {
        return fawe;
    }

    /**
     * Pairs the actor that parsers see with the session that holds undo history; player is null
     * when the owner is the console.
     */
    private record Owner(Actor actor, com.sk89q.worldedit.entity.Player player, LocalSession session) {
    }

    /** Who to bill an edit to: the named online player, else the console. */
    private Owner owner(UUID id) {
        // A null id and an offline player both fall back to the console.
        Player player = id == null ? null : Bukkit.getPlayer(id);
        if (player != null) {
            com.sk89q.worldedit.entity.Player wrapped = plugin.wrapPlayer(player);
            return new Owner(wrapped, wrapped, plugin.getSession(player));
        }
        Actor console = plugin.wrapCommandSender(Bukkit.getConsoleSender());
        // The console has no Bukkit player, so its session comes from WorldEdit's session manager,
        // keyed by the wrapped console actor.
        return new Owner(console, null, WorldEdit.getInstance().getSessionManager().get(console));
    }

    private static World world(String name) {
        // A missing world is reported as an EditException, not returned as null.
        org.bukkit.World bukkit = Bukkit.getWorld(name);
        if (bukkit == null) {
            throw new EditException("unknown world '" + name + "'");
        }
        return BukkitUtil.getLocalWorld(bukkit);
    }

    @Override
    public Optional<SelectionInfo> selection(UUID playerId) {
        // The result is empty when the player is offline, has no selection world, or has an
        // incomplete selection.
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) {
            return Optional.empty();
        }
        LocalSession session = plugin.getSession(player);
        World world = session.getSelectionWorld();
        if (world == null) {
            return Optional.empty();
        }
        try {
            Region region = session.getSelection(world);
            List<int[]> points = new ArrayList<>();
            // Only polygonal selections fill the point list, as {x, z} pairs; every other shape
            // sends an empty list.
            if (region instanceof Polygonal2DRegion poly) {
                for (BlockVector2D p : poly.getPoints()) {
                    points.add(new int[]{p.getBlockX(), p.getBlockZ()});
                }
            }
            return Optional.of(new SelectionInfo(world.getName(),
                    session.getRegionSelector(world).getTypeName(),
                    Box.of(vec(region.getMinimumPoint()), vec(region.getMaximumPoint())),
                    region.getArea(), points));
        } catch (IncompleteRegionException e) {
            return Optional.empty();
        }
    }

    @Override
    public EditHandle begin(UUID actorId, String worldName) {
        World world = world(worldName);
        Owner owner = owner(actorId);
        // Passes -1 as the block limit, which WorldEdit reads as unlimited. A player owner is
        // handed to the factory as well; the console gets the variant without a player.
        EditSession edit = owner.player() != null
                ? WorldEdit.getInstance().getEditSessionFactory().getEditSession(world, -1, owner.player())
                : WorldEdit.getInstance().getEditSessionFactory().getEditSession(world, -1);
        // With the queue on, changes are held until flush() or close() calls flushQueue.
        edit.enableQueue();
        return new Handle(world, owner, edit, false);
    }

    @Override
    public PreviewHandle preview(UUID actorId, String worldName,
                                 Function<Vec3, String> overlay, long maxBlocks) {
        // FAWE writes around the world API, so a dry-run world could not catch its edits.
        if (fawe) {
            throw new EditException("drafts need WorldEdit: FastAsyncWorldEdit writes around "
                    + "the world API, so a dry run cannot be guaranteed");
        }
        // The Handle keeps the real world for regions and parse contexts, while its EditSession
        // writes to the wrapped dry world.
        World world = world(worldName);
        Owner owner = owner(actorId);
        ParserContext ctx = new ParserContext();
        ctx.setActor(owner.actor());
        ctx.setWorld(world);
        ctx.setSession(owner.session());
        ctx.setRestricted(false);
        // The store turns a modern state string into a BaseBlock with the block factory, and back
        // with LegacyNames.modern. Any parse failure is rethrown with the offending state string.
        DryRunStore<BaseBlock> store = new DryRunStore<>(overlay, state -> {
            try {
                return WorldEdit.getInstance().getBlockFactory().parseFromInput(
                        LegacyNames.translate(state, false), ctx);
            } catch (InputParseException | EditException e) {
                throw new EditException("draft holds a block this server does not know: " + state);
            }
        }, b -> LegacyNames.modern(b.getId(), b.getData()), maxBlocks);
        World dry = DryWorld.wrap(world, store);
        EditSession edit = privateSession(dry);
        edit.enableQueue();
        // dryRun is true here, so close() never records this session for undo.
        Handle handle = new Handle(world, owner, edit, true);
        // Every edit call goes to the Handle; only changes() reads the store directly.
        return new PreviewHandle() {
            @Override public void prepare(Op op) { handle.prepare(op); }
            @Override public int apply(Op op) { return handle.apply(op); }
            @Override public int paste(Blueprint b, Vec3 at, int rot) { return handle.paste(b, at, rot); }
            @Override public void flush() { handle.flush(); }
            @Override public void close() { handle.close(); }
            @Override public BlockDiff changes() { return store.diff(); }
        };
    }

    // A bare EditSession on the dry world, built reflectively through EditSession's five-arg
    // constructor; falls back to the session factory if that fails.
    private static EditSession privateSession(World dry) {
        // The instance gets its own new EventBus, a -1 limit and no block bag. Any reflective or
        // runtime failure falls back to the factory session.
        try {
            Constructor<EditSession> c = EditSession.class.getDeclaredConstructor(
                    EventBus.class, World.class, int.class, BlockBag.class,
                    EditSessionEvent.class);
            c.setAccessible(true);
            return c.newInstance(new EventBus(), dry, -1, null,
                    new EditSessionEvent(dry, null, -1, null));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return WorldEdit.getInstance().getEditSessionFactory().getEditSession(dry, -1);
        }
    }

    @Override
    public int undo(UUID actorId, int steps) {
        Owner owner = owner(actorId);
        // Only a player owner can undo, so the console case fails before any undo is tried.
        if (owner.player() == null) {
            throw new EditException("WorldEdit 6 can only undo for a player; pass \"player\" "
                    + "with an online player's name");
        }
        int done = 0;
        // Undoes one step at a time and stops early when the session returns null, meaning it has
        // no more history. The result is the number actually undone, and it is 0 when steps is 0
        // or less.
        while (done < steps && owner.session().undo(null, owner.player()) != null) {
            done++;
        }
        return done;
    }

    @Override
    public String[] read(String worldName, Box box) {
        World world = world(worldName);
        // The array size is the box volume cast to int, and it is filled with y outermost and x
        // innermost. For a box 2 wide in x and 3 deep in z, the cell (x, y, z) sits at index
        // ((y-minY)*3 + (z-minZ))*2 + (x-minX).
        String[] out = new String[(int) box.volume()];
        int i = 0;
        for (int y = box.min().y(); y <= box.max().y(); y++) {
            for (int z = box.min().z(); z <= box.max().z(); z++) {
                for (int x = box.min().x(); x <= box.max().x(); x++) {
                    BaseBlock block = world.getBlock(new Vector(x, y, z));
                    out[i++] = LegacyNames.modern(block.getId(), block.getData());
                }
            }
        }
        return out;
    }

    @Override
    public Schematic readSchematic(Path file, long maxVolume) {
        // Every block is translated to its modern state name here.
        ClipboardFormat format = ClipboardFormat.findByFile(file.toFile());
        if (format == null) {
            throw new EditException(file.getFileName() + " is not a schematic format WorldEdit knows");
        }
        Clipboard clipboard;
        try (InputStream in = Files.newInputStream(file)) {
            // Reading through LegacyWorldData keeps blocks as legacy id/data pairs, which
            // LegacyNames.modern then names.
            clipboard = format.getReader(in).read(LegacyWorldData.getInstance());
        } catch (IOException e) {
            throw new EditException("cannot read " + file.getFileName() + ": " + e.getMessage());
        }
        Vector min = clipboard.getRegion().getMinimumPoint();
        Vector max = clipboard.getRegion().getMaximumPoint();
        // The bounds are inclusive, so each size adds 1; min 4 and max 6 gives a size of 3.
        int sx = max.getBlockX() - min.getBlockX() + 1;
        int sy = max.getBlockY() - min.getBlockY() + 1;
        int sz = max.getBlockZ() - min.getBlockZ() + 1;
        long volume = (long) sx * sy * sz;
        // The volume is checked against the limit before the state array is allocated.
        if (volume > maxVolume) {
            throw new EditException(file.getFileName() + " has " + volume
                    + " blocks; max per op is " + maxVolume);
        }
        String[] states = new String[(int) volume];
        int i = 0;
        // Uses the same y, z, x order as read(), counted from the region minimum, so the clipboard
        // origin plays no part in the result.
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    BaseBlock block = clipboard.getBlock(min.add(x, y, z));
                    states[i++] = LegacyNames.modern(block.getId(), block.getData());
                }
            }
        }
        return new Schematic(sx, sy, sz, states);
    }

    private static TreeGenerator.TreeType tree(String type) {
        // Map the common tree names onto WE6's own spellings.
        String key = type.toLowerCase(Locale.ROOT).replace("_", "").replace(" ", "");
        key = switch (key) {
            case "oak" -> "tree";
            case "largeoak", "bigoak" -> "bigtree";
            case "spruce" -> "redwood";
            case "tallspruce" -> "tallredwood";
            default -> key;
        };
        TreeGenerator.TreeType found = TreeGenerator.TreeType.lookup(key);
        if (found == null) {
            throw new EditException("unknown tree '" + type + "'; use oak, largeoak, birch, "
                    + "tallbirch, spruce, tallspruce, pine, jungle, smalljungle, acacia, "
                    + "darkoak, swamp");
        }
        return found;
    }

    private static Vector vec(Vec3 v) {
        return new Vector(v.x(), v.y(), v.z());
    }

    private static Vec3 vec(Vector v) {
        // Uses WorldEdit's block coordinates, so any fraction in the vector is dropped.
        return new Vec3(v.getBlockX(), v.getBlockY(), v.getBlockZ());
    }

    private static Region region(World world, Box box) {
        // Both box corners are inclusive in the cuboid.
        return new CuboidRegion(world, vec(box.min()), vec(box.max()));
    }

    /**
     * Parsed patterns and blocks are cached per raw input string for the life of the handle; masks
     * are parsed again on every call.
     */
    private static final class Handle implements EditHandle {

        private final World world;
        private final Owner owner;
        private final EditSession edit;
        private final boolean dryRun;
        private final Map<String, Pattern> patterns = new HashMap<>();
        private final Map<String, BaseBlock> blocks = new HashMap<>();

        Handle(World world, Owner owner, EditSession edit, boolean dryRun) {
            this.world = world;
            this.owner = owner;
            this.edit = edit;
            this.dryRun = dryRun;
        }

        // A fresh context for each parse.
        private ParserContext context() {
            ParserContext ctx = new ParserContext();
            ctx.setActor(owner.actor());
            ctx.setWorld(world);
            // Sets this edit session as the extent, so any parser that reads blocks sees the
            // edit's pending state.
            ctx.setExtent(edit);
            ctx.setSession(owner.session());
            ctx.setRestricted(false);
            // Patterns and blocks take the exact data given; mask() switches this on for its own
            // context.
            ctx.setPreferringWildcard(false);
            return ctx;
        }

        // Expose this edit's world, session and edit session through the request singleton
        // for the duration of the parse, then reset it.
        private <T> T parsing(Supplier<T> parse) {
            Request request = Request.request();
            request.setWorld(world);
            request.setSession(owner.session());
            request.setEditSession(edit);
            try {
                return parse.get();
            } finally {
                // The reset runs in finally, so a failed parse still clears the singleton.
                Request.reset();
            }
        }

        private Pattern newPattern(String input) {
            // An EditException thrown inside computeIfAbsent leaves no entry, so a bad input is
            // parsed and fails again each time it is used.
            return patterns.computeIfAbsent(input, in -> parsing(() -> {
                try {
                    return WorldEdit.getInstance().getPatternFactory()
                            .parseFromInput(LegacyNames.translate(in, false), context());
                } catch (InputParseException e) {
                    throw new EditException("bad pattern '" + in + "': " + e.getMessage());
                }
            }));
        }

        private com.sk89q.worldedit.patterns.Pattern pattern(String input) {
            // The EditSession shape methods take the older pattern type, so the parsed pattern is
            // wrapped.
            return Patterns.wrap(newPattern(input));
        }

        private Mask mask(String input) {
            return parsing(() -> {
                try {
                    ParserContext ctx = context();
                    ctx.setPreferringWildcard(true);
                    return WorldEdit.getInstance().getMaskFactory()
                            .parseFromInput(LegacyNames.translate(input, true), ctx);
                } catch (InputParseException e) {
                    throw new EditException("bad mask '" + input + "': " + e.getMessage());
                }
            });
        }

        private BaseBlock block(String input) {
            return blocks.computeIfAbsent(input, in -> parsing(() -> {
                try {
                    return WorldEdit.getInstance().getBlockFactory()
                            .parseFromInput(LegacyNames.translate(in, false), context());
                } catch (InputParseException e) {
                    throw new EditException("bad block '" + in + "': " + e.getMessage());
                }
            }));
        }

        @Override
        public void prepare(Op op) {
            // Validates the tree type now; the TreeType it returns is thrown away.
            if (op instanceof Op.Tree t) {
                tree(t.type());
            }
            // Parse every input up front so bad input fails before apply().
            if (op instanceof Op.Blocks) {
                // Blocks ops list exact block states, so they are parsed as blocks and not as
                // patterns.
                op.patterns().forEach(this::block);
            } else {
                op.patterns().forEach(this::newPattern);
            }
            // Masks are not cached, so this only checks them; apply() parses them again.
            op.masks().forEach(this::mask);
        }

        @Override
        public int apply(Op op) {
            try {
                // Each branch returns WorldEdit's count of changed blocks, and the first op type
                // that matches wins.
                if (op instanceof Op.Fill f) {
                    return edit.setBlocks(region(world, f.box()), pattern(f.pattern()));
                }
                if (op instanceof Op.Walls w) {
                    return edit.makeWalls(region(world, w.box()), pattern(w.pattern()));
                }
                if (op instanceof Op.Outline o) {
                    return edit.makeCuboidFaces(region(world, o.box()), pattern(o.pattern()));
                }
                if (op instanceof Op.Replace r) {
                    return edit.replaceBlocks(region(world, r.box()), mask(r.from()), pattern(r.pattern()));
                }
                if (op instanceof Op.Cylinder c) {
                    // WorldEdit takes a "filled" flag, so the op's hollow flag is inverted.
                    return edit.makeCylinder(vec(c.base()), pattern(c.pattern()),
                            c.radiusX(), c.radiusZ(), c.height(), !c.hollow());
                }
                if (op instanceof Op.Sphere s) {
                    return edit.makeSphere(vec(s.center()), pattern(s.pattern()),
                            s.radiusX(), s.radiusY(), s.radiusZ(), !s.hollow());
                }
                if (op instanceof Op.Pyramid p) {
                    return edit.makePyramid(vec(p.base()), pattern(p.pattern()), p.size(), !p.hollow());
                }
                if (op instanceof Op.Line l) {
                    // The final true asks for a filled line.
                    return edit.drawLine(pattern(l.pattern()), vec(l.from()), vec(l.to()),
                            l.thickness(), true);
                }
                if (op instanceof Op.Blocks b) {
                    int changed = 0;
                    for (Op.BlockAt at : b.blocks()) {
                        // A position counts only when setBlock reports that the block really
                        // changed.
                        if (edit.setBlock(vec(at.pos()), block(at.state()))) {
                            changed++;
                        }
                    }
                    return changed;
                }
                if (op instanceof Op.Smooth s) {
                    HeightMap map = new HeightMap(edit, region(world, s.box()));
                    // Smooths the box's height map with a Gaussian kernel of radius 5 and sigma
                    // 1.0, run as many times as the op asks.
                    return map.applyFilter(new HeightMapFilter(new GaussianKernel(5, 1.0)), s.iterations());
                }
                if (op instanceof Op.Paste p) {
                    return paste(p.blueprint(), p.origin(), p.rotation());
                }
                if (op instanceof Op.Tree t) {
                    // No tree is planted on air.
                    Vector below = vec(t.at().add(0, -1, 0));
                    // Returns 0 here, before the generator is called at all.
                    if (edit.getBlock(below).isAir()) {
                        return 0;
                    }
                    int before = edit.getBlockChangeCount();
                    boolean grew = tree(t.type()).generate(edit, vec(t.at()));
                    // The result is the change counter's growth across generate, and a successful
                    // growth reports at least 1 even if the counter did not move.
                    return grew ? Math.max(1, edit.getBlockChangeCount() - before) : 0;
                }
                throw new EditException("unsupported op " + op.getClass().getSimpleName());
            } catch (MaxChangedBlocksException e) {
                throw new EditException("WorldEdit block limit reached: " + e.getMessage());
            }
        }

        @Override
        public int paste(Blueprint blueprint, Vec3 origin, int rotation) {
            // rotate each cell's position here and transform the block itself; the rotated
            // footprint's minimum corner is anchored at the origin
            AffineTransform transform = new AffineTransform().rotateY(-rotation);
            BlockRegistry registry = world.getWorldData().getBlockRegistry();
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            for (int[] corner : new int[][]{
                    {0, 0}, {blueprint.sizeX() - 1, 0},
                    {0, blueprint.sizeZ() - 1}, {blueprint.sizeX() - 1, blueprint.sizeZ() - 1}}) {
                Vector r = transform.apply(new Vector(corner[0], 0, corner[1]));
                // Rounding absorbs the small floating error that sine and cosine leave at
                // multiples of 90 degrees.
                minX = Math.min(minX, (int) Math.round(r.getX()));
                minZ = Math.min(minZ, (int) Math.round(r.getZ()));
            }
            int offX = origin.x() - minX;
            int offZ = origin.z() - minZ;
            // A one-element array lets the lambda raise the count.
            int[] changed = {0};
            blueprint.forEachCell((x, y, z, input) -> {
                Vector rotated = transform.apply(new Vector(x, 0, z));
                Vector pos = new Vector((int) Math.round(rotated.getX()) + offX, origin.y() + y,
                        (int) Math.round(rotated.getZ()) + offZ);
                // The cell's pattern is resolved at its final position, then its block data is
                // rotated by the same transform as the positions.
                BaseBlock block = new BaseBlock(newPattern(input).apply(pos));
                block = BlockTransformExtent.transform(block, transform, registry);
                try {
                    if (edit.setBlock(pos, block)) {
                        changed[0]++;
                    }
                } catch (MaxChangedBlocksException e) {
                    throw new EditException("WorldEdit block limit reached: " + e.getMessage());
                }
            });
            return changed[0];
        }

        @Override
        public void flush() {
            // Writes the queued changes to the session's world and keeps the handle usable.
            edit.flushQueue();
        }

        @Override
        public void close() {
            // The queue is flushed before remember, so the session stores the edit with all its
            // changes applied.
            edit.flushQueue();
            // a preview is never remembered, so it can not be undone
            if (!dryRun) {
                owner.session().remember(edit);
            }
        }
    }
}
