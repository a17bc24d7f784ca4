/*
 * Registers the tools an AI calls to inspect and edit a Minecraft world, each as a Tool with a
 * name, a description, a JSON schema and a handler, in one ToolRegistry. Read tools fetch block
 * states through BuildService and shape them into JSON. Edit tools turn their arguments into Op
 * lists through batchOps and parseOp, then pass them to edit, which submits one job and waits for
 * its result. In a build call every op is parsed, with its $vars expanded, before anything is
 * submitted, so one bad op rejects the whole call. Saved blueprints are palette-and-layers JSON
 * files under the service's data directory; save_blueprint, the paste op and get_context all use
 * that directory. Calls into the Bukkit player API go through service.sync.
 */
package me.velralor.minecraftaibuilder.plugin.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import me.velralor.minecraftaibuilder.common.BlockCatalog;
import me.velralor.minecraftaibuilder.common.BlockInfo;
import me.velralor.minecraftaibuilder.common.BlockState;
import me.velralor.minecraftaibuilder.common.Blueprint;
import me.velralor.minecraftaibuilder.common.Box;
import me.velralor.minecraftaibuilder.common.Draft;
import me.velralor.minecraftaibuilder.common.EditException;
import me.velralor.minecraftaibuilder.common.Halves;
import me.velralor.minecraftaibuilder.common.IsoRenderer;
import me.velralor.minecraftaibuilder.common.Op;
import me.velralor.minecraftaibuilder.common.RegionCodec;
import me.velralor.minecraftaibuilder.common.RegionLint;
import me.velralor.minecraftaibuilder.common.Roofs;
import me.velralor.minecraftaibuilder.common.Schematic;
import me.velralor.minecraftaibuilder.common.SelectionInfo;
import me.velralor.minecraftaibuilder.common.Terrain;
import me.velralor.minecraftaibuilder.common.Vec3;
import me.velralor.minecraftaibuilder.libs.gson.JsonArray;
import me.velralor.minecraftaibuilder.libs.gson.JsonElement;
import me.velralor.minecraftaibuilder.libs.gson.JsonObject;
import me.velralor.minecraftaibuilder.libs.gson.JsonParser;
import me.velralor.minecraftaibuilder.libs.gson.JsonPrimitive;
import me.velralor.minecraftaibuilder.plugin.BuildService;
import me.velralor.minecraftaibuilder.plugin.Decorator;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * The tools the AI calls: the listed front tools plus older and single-op
 * aliases that stay callable but unlisted.
 */
public final class Tools {

  /**
   * Schema fragments that are spliced in after a property name inside schema(). Each must stay a
   * complete JSON object, because schema() parses the joined text and a broken fragment throws
   * while registerAll runs.
   */
  private static final String VEC =
      "{\"description\":\"[x,y,z]; \\\"~n\\\" = relative to the player\"}";
  private static final String REGION =
      "{\"description\":\"\\\"selection\\\" or [x1,y1,z1,x2,y2,z2]\"}";
  private static final String PATTERN =
      "{\"type\":\"string\",\"description\":\"e.g. 70%stone_bricks,30%andesite\"}";

  /**
   * The class has only static members and is never instantiated.
   */
  private Tools() {}

  /** Register the front tools plus every unlisted alias. */
  public static void registerAll(ToolRegistry registry, BuildService service) {
    // An empty fragment gives a schema that holds only the common player and world properties and
    // has no required list.
    registry.register(
        new Tool(
            "get_context",
            "Call first: players (position, facing, looked-at block), the caller's WorldEdit"
                + " selection, markers, player notes, server version.",
            schema(""),
            a -> context(a, service)));

    // Neither name nor search is required by the schema; blockInfo answers the search when both
    // are given.
    registry.register(
        new Tool(
            "block_info",
            "Blocks on THIS server: name gives valid?, properties and values (facing, half, ...),"
                + " closest names if unknown; search=words lists matching blocks.",
            schema("\"name\":{\"type\":\"string\"},\"search\":{\"type\":\"string\"}"),
            a -> blockInfo(a, service)));

    // The handler ignores heightmap when mode is full, because readNow only reads it on the
    // summary path.
    registry.register(
        new Tool(
            "read_region",
            "Block counts, non-air bounds and surface heights of a region. heightmap=true adds a"
                + " height per column. mode=full lists every block as a blueprint (costly; small"
                + " regions only).",
            schema(
                "\"region\":"
                    + REGION
                    + ",\"mode\":{\"type\":\"string\"},\"heightmap\":{\"type\":\"boolean\"}",
                "region"),
            a -> read(a, service)));

    // The description is built from RegionLint.KINDS at registration, so the kinds it lists are
    // the same ones that check() accepts in "checks".
    registry.register(
        new Tool(
            "check_region",
            "Cheapest check of a build: finds "
                + String.join(", ", RegionLint.KINDS)
                + " as counts plus a few coordinates. checks=comma list (default all), limit=coordinates"
                + " per kind (default 5).",
            schema(
                "\"region\":"
                    + REGION
                    + ",\"checks\":{\"type\":\"string\"},\"limit\":{\"type\":\"integer\"}",
                "region"),
            a -> check(a, service)));

    // Defaults (iso view, se corner, small size) are applied inside render, not in the schema.
    registry.register(
        new Tool(
            "render_region",
            "PNG of a region, cropped to its blocks. view: iso (default), top (north up), both, or"
                + " north|south|east|west = that face seen from outside. corner=se|sw|ne|nw: where the"
                + " iso camera stands. size=small|medium|large (default small).",
            schema(
                "\"region\":"
                    + REGION
                    + ",\"view\":{\"type\":\"string\"},\"corner\":{\"type\":\"string\"},"
                    + "\"size\":{\"type\":\"string\"}",
                "region"),
            a -> render(a, service)));

    // batchOps runs before edit, so a parse error in any op stops the call before anything is
    // submitted. batchOps also accepts a single op object, although the schema declares an array.
    registry.register(
        new Tool(
            "build",
            BUILD,
            schema(
                "\"ops\":{\"type\":\"array\",\"items\":{\"type\":\"object\"}},"
                    + "\"origin\":"
                    + VEC
                    + ",\"vars\":{\"type\":\"object\"}",
                "ops"),
            a -> edit(a, service, batchOps(a))));

    // The schema requires nothing, but decorate() itself rejects a call that has neither items nor
    // remove.
    registry.register(
        new Tool(
            "decorate",
            "Sign text, chest items, item frames, armor stands; no undo. items:"
                + "[{at,text:[lines]|contents:{item:n}|frame:item,facing|stand:{yaw,head,chest,"
                + "legs,feet,hand,arms,small,base}}]; remove=region clears frames/stands first.",
            schema(
                "\"items\":{\"type\":\"array\"},\"origin\":"
                    + VEC
                    + ","
                    + "\"remove\":"
                    + REGION),
            a -> decorate(a, service)));

    // The region is read and encoded at once, and the file is written under savedDir as name plus
    // .json.
    registry.register(
        new Tool(
            "save_blueprint",
            "Save a region under a name for the paste op.",
            schema("\"name\":{\"type\":\"string\"},\"region\":" + REGION, "name", "region"),
            a -> saveBlueprint(a, service)));

    // Undo goes through service.undo for the caller; no Op list and no job are involved.
    registry.register(
        new Tool(
            "undo",
            "Undo the caller's last build calls (same history as //undo).",
            schema("\"steps\":{\"type\":\"integer\"}"),
            a -> {
              // a.only is given the tool name and its allowed keys before any argument is read.
              a.only("undo", "steps");
              // steps defaults to 1 and must be 1..50, so 0 or 51 is rejected before service.undo
              // runs.
              int steps = a.integer("steps", 1);
              if (steps < 1 || steps > 50)
                throw new EditException("steps must be between 1 and 50");
              JsonObject o = new JsonObject();
              // "undone" carries whatever service.undo returns for the caller and step count.
              o.addProperty("undone", service.undo(a.caller(), steps));
              // When more than one player is online, the result names the caller the undo acted
              // for.
              if (ambiguousCaller(a.caller())) o.addProperty("as", a.caller().name());
              return ToolResult.of(o);
            }));

    // Looks the job up by id and returns the full result (id, status, ms). An unknown id throws
    // with that id in the message.
    registry.register(
        new Tool(
            "job_status",
            "Status of a build that answered \"running\".",
            schema("\"job\":{\"type\":\"string\"}", "job"),
            a ->
                service
                    .job(a.str("job"))
                    .map(r -> jobJson(r, false))
                    .orElseThrow(() -> new EditException("unknown job " + a.str("job")))));

    // teleport works only when allowed in config and only for a player caller; tell() checks both.
    registry.register(
        new Tool(
            "tell",
            "Chat message to the player; teleport=[x,y,z] puts their feet there.",
            schema(
                "\"message\":{\"type\":\"string\"},\"teleport\":" + VEC, "message"),
            a -> tell(a, service)));

    // The older and single-op aliases are registered after the front tools, into the same
    // registry.
    registerUnlisted(registry, service);
  }

  /** Older and single-op tools: still callable, but not shown to the model. */
  private static void registerUnlisted(ToolRegistry registry, BuildService service) {
    // unlisted() keeps the tool callable while hiding it from the listed set.
    registry.register(
        new Tool(
                "get_selection",
                "The player's WorldEdit selection (type, min, max, size, volume). summary=true adds"
                    + " block counts inside.",
                schema("\"summary\":{\"type\":\"boolean\"}"),
                a -> selection(a, service))
            .unlisted());

    // Uses the same handler as build, including the "build" name that batchOps passes to a.only.
    registry.register(
        new Tool(
                "batch",
                "Older name of build.",
                schema(
                    "\"ops\":{\"type\":\"array\"},"
                        + "\"origin\":"
                        + VEC
                        + ",\"vars\":{\"type\":\"object\"}",
                    "ops"),
                a -> edit(a, service, batchOps(a)))
            .unlisted());

    // The single-op aliases hand their own Args to parseOp, the same parser an op inside a build
    // call goes through.
    registry.register(
        new Tool(
                "fill",
                "Fill a box with a pattern; mode solid, walls or outline; from=mask replaces only"
                    + " matching blocks.",
                schema(
                    "\"region\":" + REGION + ",\"pattern\":" + PATTERN + ",\"mode\":"
                        + "{\"type\":\"string\"},\"from\":{\"type\":\"string\"}",
                    "region",
                    "pattern"),
                a -> edit(a, service, parseOp("fill", a))).unlisted());

    // Each loop pass builds its own lambda that captures that pass's shape, so "walls" and
    // "outline" reach different parseOne cases.
    for (String shape : List.of("walls", "outline")) {
      registry.register(
          new Tool(
                  shape,
                  (shape.equals("walls")
                          ? "Four vertical sides of a box"
                          : "All six faces of a box")
                      + " with a pattern.",
                  schema("\"region\":" + REGION + ",\"pattern\":" + PATTERN, "region", "pattern"),
                  a -> edit(a, service, parseOp(shape, a)))
              .unlisted());
    }

    // replace needs from, region and pattern, matching the keys parseOne's replace case allows.
    registry.register(
        new Tool(
                "replace",
                "Replace blocks matching the 'from' mask (e.g. stone,dirt) inside a box.",
                schema(
                    "\"region\":" + REGION + ",\"from\":{\"type\":\"string\"}," + "\"pattern\":"
                        + PATTERN,
                    "region",
                    "from",
                    "pattern"),
                a -> edit(a, service, parseOp("replace", a)))
            .unlisted());

    // cloneOps also accepts rotation, flip, repeat, step and air, although this schema lists only
    // region and to.
    registry.register(
        new Tool(
                "clone",
                "Copy a region to 'to', optionally rotated, flipped and repeated.",
                schema("\"region\":" + REGION + ",\"to\":" + VEC, "region", "to"),
                a -> edit(a, service, parseOp("clone", a)))
            .unlisted());

    // foundation and overlay go through terrainOps, which reads the ground while the op is parsed.
    registry.register(
        new Tool(
                "foundation",
                "Fill from the ground up to the region's top.",
                schema("\"region\":" + REGION + ",\"pattern\":" + PATTERN, "region", "pattern"),
                a -> edit(a, service, parseOp("foundation", a)))
            .unlisted());

    // depth and raise are exclusive; terrainOps rejects a call that gives both.
    registry.register(
        new Tool(
                "overlay",
                "Replace the top 'depth' ground blocks, or add 'raise' blocks on top.",
                schema(
                    "\"region\":" + REGION + ",\"pattern\":" + PATTERN + ",\"depth\":"
                        + "{\"type\":\"integer\"},\"raise\":{\"type\":\"integer\"}",
                    "region",
                    "pattern"),
                a -> edit(a, service, parseOp("overlay", a)))
            .unlisted());

    // iterations is limited to 1..10 and defaults to 2 in parseOne.
    registry.register(
        new Tool(
                "smooth",
                "Smooth the terrain like //smooth.",
                schema("\"region\":" + REGION + ",\"iterations\":{\"type\":\"integer\"}", "region"),
                a -> edit(a, service, parseOp("smooth", a)))
            .unlisted());

    // radius_z defaults to radius, and a height below 1 is raised to 1 in parseOne.
    registry.register(
        new Tool(
                "cylinder",
                "Vertical cylinder standing on 'base', growing up 'height' blocks.",
                schema(
                    "\"base\":" + VEC + ",\"radius\":{\"type\":\"number\"},\"radius_z\":"
                        + "{\"type\":\"number\"},"
                        + "\"height\":{\"type\":\"integer\"},\"pattern\":"
                        + PATTERN
                        + ",\"hollow\":{\"type\":\"boolean\"}",
                    "base",
                    "radius",
                    "height",
                    "pattern"),
                a -> edit(a, service, parseOp("cylinder", a)))
            .unlisted());

    // radius_y and radius_z each default to radius in parseOne.
    registry.register(
        new Tool(
                "sphere",
                "Sphere or ellipsoid around 'center'.",
                schema(
                    "\"center\":" + VEC + ",\"radius\":{\"type\":\"number\"},\"radius_y\":"
                        + "{\"type\":\"number\"},"
                        + "\"radius_z\":{\"type\":\"number\"},\"pattern\":"
                        + PATTERN
                        + ",\"hollow\":{\"type\":\"boolean\"}",
                    "center",
                    "radius",
                    "pattern"),
                a -> edit(a, service, parseOp("sphere", a)))
            .unlisted());

    // A negative thickness is clamped to 0 in parseOne.
    registry.register(
        new Tool(
                "line",
                "Straight line between two points; thickness is a radius.",
                schema(
                    "\"from\":"
                        + VEC
                        + ","
                        + "\"to\":"
                        + VEC
                        + ","
                        + "\"pattern\":"
                        + PATTERN
                        + ","
                        + "\"thickness\":{\"type\":\"number\"}",
                    "from",
                    "to",
                    "pattern"),
                a -> edit(a, service, parseOp("line", a)))
            .unlisted());

    // Routed as "blocks", which parseOne handles in the same case as "set_blocks".
    registry.register(
        new Tool(
                "set_blocks",
                "Place individual blocks: {\"state\":[[x,y,z],...]} or [[x,y,z,\"state\"],...].",
                schema("\"origin\":" + VEC + ",\"blocks\":{\"type\":[\"object\",\"array\"]}", "blocks"),
                a -> edit(a, service, parseOp("blocks", a)))
            .unlisted());

    // Routed as "paste"; blueprint() requires exactly one of blueprint, path or name.
    registry.register(
        new Tool(
                "place_blueprint",
                "Paste a blueprint object, a saved name or a file at origin.",
                schema(
                    "\"blueprint\":{\"type\":\"object\"},\"path\":{\"type\":\"string\"},"
                        + "\"name\":{\"type\":\"string\"},\"origin\":"
                        + VEC
                        + ",\"rotation\":{\"type\":\"integer\"}",
                    "origin"),
                a -> edit(a, service, parseOp("paste", a)))
            .unlisted());
  }

  // --- tools ---------------------------------------------------------------

  private static ToolResult context(Args a, BuildService service) {
    // Builds the start-of-session snapshot. Every section except caller and server is added only
    // when it has content, so absent keys mean empty.
    BuildService.Caller caller = a.caller();
    JsonObject out = new JsonObject();
    // The bridge's name tells the model which editing backend is in use.
    out.addProperty("bridge", service.bridge().name());

    var callerJson = new JsonObject();
    callerJson.addProperty("name", caller.name());
    callerJson.addProperty("world", caller.world());
    // Position and facing are added only when the caller has a feet position.
    if (caller.feet() != null) {
      callerJson.add("pos", vec(caller.feet()));
      callerJson.addProperty("facing", facing(caller.yaw()));
    }
    // A console caller with several players online gets a note, because ~ coordinates, selections
    // and undo need a named player.
    if (!caller.isPlayer() && caller.online().size() > 1) {
      callerJson.addProperty(
          "note",
          caller.online().size()
              + " players are online ("
              + String.join(", ", caller.online())
              + "), so calls act as the console. Pass \"player\" for ~ coordinates,"
              + " selections and undo.");
    }
    out.add("caller", callerJson);

    // The catalog's legacy flag sets legacy_blocks and decides whether the legacy note below is
    // added.
    BlockCatalog catalog = service.bridge().catalog();
    JsonObject server = new JsonObject();
    server.addProperty("minecraft", BuildService.minecraftVersion());
    server.addProperty("legacy_blocks", catalog.legacy());
    // The caller's minimum and maximum build heights, under server.height.
    JsonObject height = new JsonObject();
    height.addProperty("min", caller.minY());
    height.addProperty("max", caller.maxY());
    server.add("height", height);
    if (catalog.legacy())
      server.addProperty(
          "note",
          "Block set is 1.8-1.12 (no lanterns, concrete, deepslate, new woods). Blocks"
              + " that do not exist are rejected; check with block_info.");
    out.add("server", server);

    // The review section appears only when review is on. It tells the model that edits stay in a
    // draft until approved.
    if (service.reviewOn()) {
      var review = new JsonObject();
      review.addProperty(
          "note",
          "Edits go into a draft that a person approves before it is placed"
              + " (results say placed:false). Your reads show the draft; undo removes"
              + " its newest edit; decorate waits until approval.");
      // With no open draft for the caller's world, only changes:0 is reported and no draft id is
      // given.
      Draft d = service.drafts().open(caller.world());
      if (d != null) {
        review.addProperty("draft", d.id());
        review.addProperty("changes", d.size());
        review.addProperty("edits", d.entries().size());
      } else {
        review.addProperty("changes", 0);
      }
      out.add("review", review);
    }

    // The Bukkit player API is read on the main thread.
    JsonArray others =
        service.sync(
            () -> {
              // callerJson is changed inside this lambda as well, so its looking_at entry is set
              // before out is returned.
              JsonArray players = new JsonArray();
              for (Player p : Bukkit.getOnlinePlayers()) {
                // A null transparent set means only air is treated as transparent; the ray reaches
                // at most 64 blocks.
                Block target = p.getTargetBlock((Set<Material>) null, 64);
                // An air target means the ray hit nothing within range, so no looking_at is given.
                JsonArray lookingAt =
                    (target != null && target.getType() != Material.AIR)
                        ? vec(new Vec3(target.getX(), target.getY(), target.getZ()))
                        : null;
                // The caller's own player is not listed among others; only its looking_at is
                // copied into callerJson.
                if (p.getUniqueId().equals(caller.id())) {
                  if (lookingAt != null) callerJson.add("looking_at", lookingAt);
                  continue;
                }
                // Other players' positions are whole block coordinates from the location's block
                // x, y and z.
                Location l = p.getLocation();
                JsonObject pj = new JsonObject();
                pj.addProperty("name", p.getName());
                pj.addProperty("world", l.getWorld().getName());
                pj.add("pos", vec(new Vec3(l.getBlockX(), l.getBlockY(), l.getBlockZ())));
                pj.addProperty("facing", facing(l.getYaw()));
                if (lookingAt != null) pj.add("looking_at", lookingAt);
                players.add(pj);
              }
              return players;
            });
    if (!others.isEmpty()) out.add("players", others);

    // Only player callers have a WorldEdit selection to report.
    if (caller.isPlayer())
      service.selection(caller).ifPresent(sel -> out.add("selection", selectionJson(sel)));

    List<String> worldNames = service.worlds();
    // The worlds list is shown only when there is more than one world to choose from.
    if (worldNames.size() > 1) {
      JsonArray worlds = new JsonArray();
      worldNames.forEach(worlds::add);
      out.add("worlds", worlds);
    }

    // Saved blueprints are listed by name so the paste op can use them.
    List<String> saved = savedBlueprints(service);
    // At most the first 50 names in sorted order are listed; the rest can still be pasted by name.
    if (!saved.isEmpty()) {
      JsonArray blueprints = new JsonArray();
      saved.stream().limit(50).forEach(blueprints::add);
      out.add("blueprints", blueprints);
    }

    // Markers are listed per world, so only the caller's world's markers appear.
    Map<String, Vec3> markers = service.markers().list(caller.world());
    if (!markers.isEmpty()) {
      JsonObject m = new JsonObject();
      markers.forEach((name, v) -> m.add(name, vec(v)));
      out.add("markers", m);
    }

    // The console takes every player's notes, each prefixed with the player's name.
    JsonArray notes = new JsonArray();
    // A player caller gets only their own notes, without a name prefix.
    if (caller.isPlayer()) {
      service.markers().takeNotes(caller.name()).forEach(notes::add);
    } else {
      service
          .markers()
          .takeAllNotes()
          .forEach((who, list) -> list.forEach(n -> notes.add(who + ": " + n)));
    }
    // The notes key is left out when there are no notes.
    if (!notes.isEmpty()) out.add("notes", notes);

    return ToolResult.of(out);
  }

  /**
   * Handler of get_selection. Throws when the caller has no complete selection instead of
   * returning an empty result.
   */
  private static ToolResult selection(Args a, BuildService service) {
    Optional<SelectionInfo> sel = service.selection(a.caller());
    if (sel.isEmpty())
      throw new EditException(a.caller().name() + " has no complete WorldEdit selection");
    JsonObject out = selectionJson(sel.get());
    // The summary is computed only on request and only when the selection's box volume is within
    // maxReadVolume.
    if (a.bool("summary", false)) {
      Box box = sel.get().bounds();
      if (box.volume() <= service.config().maxReadVolume()) {
        String[] states = service.read(sel.get().world(), box);
        // Summaries here list 12 counts (read_region lists 15) and add no heightmap.
        out.add("summary", summaryJson(RegionCodec.summarize(box, states, 12, false)));
      } else {
        // For an oversized selection, "summary" becomes a string instead of an object, so readers
        // must check its type.
        out.addProperty("summary", "selection too large to summarise; use read_region on part of it");
      }
    }
    return ToolResult.of(out);
  }

  private static ToolResult read(Args a, BuildService service) {
    // Validates the argument keys before the region is parsed.
    a.only("read_region", "region", "mode", "heightmap");
    Box box = a.region("region");
    // mode defaults to summary; any value other than summary or full is rejected before any blocks
    // are read.
    String mode = a.str("mode", "summary");
    if (!mode.equals("summary") && !mode.equals("full"))
      throw new EditException("mode must be summary or full");
    // The read runs inside the supplier handed to service.reading, together with the world and
    // box.
    return service.reading(a.caller().world(), box, () -> readNow(a, service, box, mode));
  }

  private static ToolResult readNow(Args a, BuildService service, Box box, String mode) {
    // states holds one block state string per position of the box, as passed to RegionCodec.
    String[] states = service.read(a.caller().world(), box);
    if (mode.equals("full")) {
      // full mode returns the same palette-and-layers shape that nativeBlueprint accepts, with
      // origin at the box's min corner.
      RegionCodec.Encoded enc = RegionCodec.encode(box, states);
      var out = new JsonObject();
      out.add("origin", vec(box.min()));
      JsonObject palette = new JsonObject();
      // Palette keys are characters and become one-character JSON property names.
      enc.palette().forEach((k, v) -> palette.addProperty(String.valueOf(k), v));
      out.add("palette", palette);
      JsonArray layers = new JsonArray();
      for (List<String> layer : enc.layers()) {
        JsonArray rows = new JsonArray();
        layer.forEach(rows::add);
        layers.add(rows);
      }
      out.add("layers", layers);
      return ToolResult.of(out);
    }
    // Summary mode lists up to 15 counts and adds a heightmap only when heightmap is true.
    return ToolResult.of(summaryJson(RegionCodec.summarize(box, states, 15, a.bool("heightmap", false))));
  }

  private static ToolResult check(Args a, BuildService service) {
    // check_region takes only region, checks and limit.
    a.only("check_region", "region", "checks", "limit");
    // limit is read and checked before the region, so a bad limit fails first. It defaults to 5
    // and must be 1..100.
    int limit = range(a, "limit", 5, 1, 100);
    Box box = a.region("region");
    // null stands for every kind, the default the tool description promises.
    Set<String> kinds = null;
    if (a.has("checks")) {
      kinds = new LinkedHashSet<>();
      // The list is split on commas and each entry is trimmed. Blank entries are skipped, so ","
      // leaves the set empty and it falls back to null.
      for (String kind : a.str("checks").split(",")) {
        String k = kind.trim();
        if (k.isEmpty()) continue;
        // Any unknown name rejects the whole call, and the message lists the valid kinds.
        if (!RegionLint.KINDS.contains(k))
          throw new EditException("unknown check '" + k + "'; use " + String.join(", ", RegionLint.KINDS));
        kinds.add(k);
      }
      if (kinds.isEmpty()) kinds = null;
    }
    // An effectively final copy is needed because kinds is reassigned and the lambda below
    // captures the set.
    Set<String> only = kinds;
    // The region is read inside service.reading, and limit caps how many coordinates each issue
    // carries.
    List<RegionLint.Issue> found =
        service.reading(
            a.caller().world(),
            box,
            () ->
                RegionLint.check(
                    box, service.read(a.caller().world(), box), only, service.bridge().catalog().legacy(), limit));
    JsonArray issues = new JsonArray();
    // Each issue becomes one object with kind, count, sample coordinates and hint, in the order
    // RegionLint returns them.
    for (RegionLint.Issue issue : found) {
      JsonObject o = new JsonObject();
      o.addProperty("kind", issue.kind());
      o.addProperty("count", issue.count());
      JsonArray at = new JsonArray();
      issue.at().forEach(v -> at.add(vec(v)));
      o.add("at", at);
      o.addProperty("hint", issue.hint());
      issues.add(o);
    }
    JsonObject out = new JsonObject();
    out.add("issues", issues);
    return ToolResult.of(out);
  }

  private static ToolResult render(Args a, BuildService service) {
    // render_region takes only region, view, corner and size.
    a.only("render_region", "region", "view", "corner", "size");
    Box box = a.region("region");
    // The view is parsed before the corner because renderCorner rejects a corner for views other
    // than iso and both.
    IsoRenderer.View view = renderView(a.str("view", "iso"));
    IsoRenderer.Corner corner = renderCorner(a.str("corner", null), view);
    // size defaults to small; any other string is rejected before the read.
    IsoRenderer.Size size = switch (a.str("size", "small")) {
      case "small" -> IsoRenderer.Size.SMALL;
      case "medium" -> IsoRenderer.Size.MEDIUM;
      case "large" -> IsoRenderer.Size.LARGE;
      default -> throw new EditException("size must be small, medium or large");
    };
    // Reading and rendering both run inside service.reading, so the PNG reflects the same read.
    IsoRenderer.Rendered rendered =
        service.reading(a.caller().world(), box,
            () -> IsoRenderer.render(box, service.read(a.caller().world(), box), view, corner, size));
    JsonObject meta = new JsonObject();
    // meta reports the box the renderer cropped to, which can be smaller than the requested
    // region.
    meta.add("box", region(rendered.box()));
    return ToolResult.image(rendered.png(), meta);
  }

  /**
   * Maps the view string to its enum; the match is exact and case-sensitive, so "ISO" is rejected.
   */
  static IsoRenderer.View renderView(String view) {
    return switch (view) {
      case "iso" -> IsoRenderer.View.ISO;
      case "top" -> IsoRenderer.View.TOP;
      case "both" -> IsoRenderer.View.BOTH;
      case "north" -> IsoRenderer.View.NORTH;
      case "south" -> IsoRenderer.View.SOUTH;
      case "east" -> IsoRenderer.View.EAST;
      case "west" -> IsoRenderer.View.WEST;
      default -> throw new EditException(
          "view must be both, top, iso, north, south, east or west");
    };
  }

  /**
   * A missing corner means SE for every view, even where it is unused. A corner given with a view
   * other than iso or both is an error; for example, view top with corner ne throws.
   */
  static IsoRenderer.Corner renderCorner(String corner, IsoRenderer.View view) {
    if (corner == null) return IsoRenderer.Corner.SE;
    if (view != IsoRenderer.View.ISO && view != IsoRenderer.View.BOTH) {
      throw new EditException(
          "corner only applies to view iso or both; leave it out for view "
              + view.name().toLowerCase(Locale.ROOT));
    }
    return switch (corner) {
      case "se" -> IsoRenderer.Corner.SE;
      case "sw" -> IsoRenderer.Corner.SW;
      case "ne" -> IsoRenderer.Corner.NE;
      case "nw" -> IsoRenderer.Corner.NW;
      default -> throw new EditException("corner must be se, sw, ne or nw");
    };
  }

  /**
   * Shared end of every edit tool: submits the parsed ops as one job for the caller and returns
   * the brief job result.
   */
  private static ToolResult edit(Args a, BuildService service, List<Op> ops) {
    // Terrain ops may yield nothing when the ground already fits; that is not a failure.
    if (ops.isEmpty()) {
      var o = new JsonObject();
      o.addProperty("changed", 0);
      o.addProperty("note", "nothing to change: the terrain already fits");
      return ToolResult.of(o);
    }
    // await's result may still say running. jobJson then keeps the job id, so job_status can
    // follow the job.
    BuildService.JobResult result = service.await(service.submit(a.caller(), ops));
    var out = jobJson(result, true);
    // data() is the same object returned in out, so adding "as" here changes the result that is
    // sent.
    if (ambiguousCaller(a.caller())) out.data().addProperty("as", a.caller().name());
    return out;
  }

  /**
   * Handler of decorate: places sign text, container items, frames and stands through Decorator
   * rather than as Ops.
   */
  private static ToolResult decorate(Args a, BuildService service) {
    a.only("decorate", "items", "origin", "remove");
    // At least one of items or remove must be given; both may be.
    if (!a.has("items") && !a.has("remove"))
      throw new EditException("give \"items\", \"remove\" or both");
    // Items are parsed before the review check, so malformed items report their own error even
    // while review is on.
    List<DecorSpec.Item> items =
        a.has("items") ? DecorSpec.parse(a) : List.of();
    // While review is on the call is refused, because these changes would bypass the draft.
    if (service.reviewOn())
      throw new EditException(
          "decorate is off while review is on: signs, containers and entities"
              + " would skip the draft. Ask for the draft to be approved, then"
              + " decorate.");
    // Decorator gets the remove region, or null when none is given; its doc says removal comes
    // before placing items.
    Decorator.Result r =
        Decorator.apply(
            service, a.caller(), items, a.has("remove") ? a.region("remove") : null);
    var o = new JsonObject();
    // Only non-zero counts are reported, so a call that changed nothing returns an empty object.
    if (r.set() > 0) o.addProperty("set", r.set());
    if (r.spawned() > 0) o.addProperty("spawned", r.spawned());
    if (r.removed() > 0) o.addProperty("removed", r.removed());
    return ToolResult.of(o);
  }

  private static ToolResult tell(Args a, BuildService service) {
    // tell takes only message and teleport.
    a.only("tell", "message", "teleport");
    String message =
        a.str("message")
            .replaceAll("\\p{Cntrl}", " ")
            // Strip the section sign so the message cannot carry formatting codes.
            .replace("\u00a7", "")
            .trim();
    // Emptiness and length are checked after cleaning, so a message of only control characters
    // counts as empty.
    if (message.isEmpty()) throw new EditException("message is empty");
    if (message.length() > MAX_TELL)
      throw new EditException("message is " + message.length() + " characters; max " + MAX_TELL);
    BuildService.Caller caller = a.caller();
    Vec3 to = null;
    if (a.has("teleport")) {
      // The config switch is checked first, then that the caller is a player, and only then are
      // the coordinates parsed.
      if (!service.config().allowTeleport())
        throw new EditException(
            "teleport is off; set players.allow-teleport: true in config.yml");
      caller.requirePlayer("teleport");
      to = a.vec("teleport");
    }
    // An effectively final copy of to, for the lambda below.
    Vec3 target = to;
    JsonArray told =
        service.sync(
            () -> {
              List<Player> players = new ArrayList<>();
              // A player caller messages only themselves and must still be online; a console
              // caller messages every online player.
              if (caller.isPlayer()) {
                Player p = Bukkit.getPlayer(caller.id());
                if (p == null) throw new EditException(caller.name() + " is no longer online");
                players.add(p);
              } else {
                players.addAll(Bukkit.getOnlinePlayers());
              }
              if (target != null) {
                // The teleport target is in the caller's world, which must exist when the lambda
                // runs.
                World world = Bukkit.getWorld(caller.world());
                if (world == null)
                  throw new EditException("unknown world '" + caller.world() + "'");
                // The first listed player is moved; for a player caller, that is the caller.
                Player p = players.get(0);
                // Move up at most three blocks to find a free spot; keep the player's view.
                Location from = p.getLocation();
                int y = target.y();
                // For example, with blocks at y 64 and 65 and air at 66, target y 64 ends at 66.
                // After three occupied blocks, y stops at target y plus 3 without checking that
                // block.
                for (int up = 0; up < 3 && !world.getBlockAt(target.x(), y, target.z()).isEmpty(); up++)
                  y++;
                // Adding 0.5 stands the player in the middle of the block column, and the current
                // yaw and pitch are kept.
                p.teleport(new Location(world, target.x() + 0.5, y, target.z() + 0.5, from.getYaw(), from.getPitch()));
              }
              JsonArray names = new JsonArray();
              for (Player p : players) {
                // Every recipient gets the same prefixed text, and their names are returned as
                // "told".
                p.sendMessage(TELL_PREFIX + message);
                names.add(p.getName());
              }
              return names;
            });
    JsonObject out = new JsonObject();
    out.add("told", told);
    return ToolResult.of(out);
  }

  // Result shapes

  /** Whether more than one player is online, so results name whom the call acted as. */
  private static boolean ambiguousCaller(BuildService.Caller caller) {
    // Counts online players only; a lone player and a console both count as unambiguous.
    return caller.online().size() > 1;
  }

  /**
   * The result of a job. Brief results leave out the job id unless it is still
   * running, the status when done, and the time taken.
   */
  private static ToolResult jobJson(BuildService.JobResult r, boolean brief) {
    // Brief form, as used by edit: a done job shows changed plus any error, draft and warnings; a
    // running job also shows job and status; a failed job shows status. The full form adds job,
    // status and ms in every case.
    JsonObject o = new JsonObject();
    boolean done = "done".equals(r.status());
    if (!brief || "running".equals(r.status())) o.addProperty("job", r.job());
    if (!brief || !done) o.addProperty("status", r.status());
    o.addProperty("changed", r.changed());
    if (!brief) o.addProperty("ms", r.ms());
    if (r.error() != null) o.addProperty("error", r.error());
    // A draft id means the changes were held for review; placed:false makes that clear in the
    // result.
    if (r.draft() != null) {
      // Held in a review draft rather than placed.
      o.addProperty("draft", r.draft());
      o.addProperty("placed", false);
    }
    if (!r.warnings().isEmpty()) {
      JsonArray w = new JsonArray();
      r.warnings().forEach(w::add);
      o.add("warnings", w);
    }
    // The third constructor argument is true only when the status is failed.
    return new ToolResult(o, null, "failed".equals(r.status()));
  }

  private static ToolResult blockInfo(Args a, BuildService service) {
    // block_info takes only name and search.
    a.only("block_info", "name", "search");
    BlockCatalog catalog = service.bridge().catalog();
    var out = new JsonObject();
    // search answers alone with up to 40 catalog matches, and name is then ignored.
    if (a.has("search")) {
      JsonArray matches = new JsonArray();
      catalog.search(a.str("search"), 40).forEach(matches::add);
      out.add("matches", matches);
      return ToolResult.of(out);
    }
    // The name is parsed as a block state, and only its type is looked up in the catalog.
    BlockState state = BlockState.parse(a.str("name"));
    out.addProperty("name", state.type());
    Optional<BlockInfo> info = catalog.info(state.type());
    out.addProperty("valid", info.isPresent());
    // An unknown type returns valid:false, up to six close names and the catalog's description of
    // the server.
    if (info.isEmpty()) {
      JsonArray closest = new JsonArray();
      catalog.suggest(state.type(), 6).forEach(closest::add);
      out.add("closest", closest);
      out.addProperty("server", catalog.describe());
      return ToolResult.of(out);
    }
    BlockInfo b = info.get();
    if (!b.type().equals(state.type())) out.addProperty("name", b.type()); // normalised spelling
    JsonObject properties = new JsonObject();
    // Each property name maps to the list of values the catalog gives for it, in the catalog's
    // order.
    b.properties().forEach((name, values) -> {
      JsonArray list = new JsonArray();
      values.forEach(list::add);
      properties.add(name, list);
    });
    out.add("properties", properties);
    // block_entity is included only when the catalog's info has one.
    if (b.blockEntity() != null) out.addProperty("block_entity", b.blockEntity());
    return ToolResult.of(out);
  }

  // --- op parsing ----------------------------------------------------------

  /**
   * Parse the ops of a batch, applying any origin and substituting any
   * {@code vars} first. Every op is parsed before anything is submitted.
   */
  static List<Op> batchOps(Args a) {
    // build and its batch alias share this key check under the name "build".
    a.only("build", "ops", "origin", "vars");
    // origin is parsed once and passed to every op through a.with.
    Vec3 origin = a.has("origin") ? a.vec("origin") : null;
    // vars are validated before any op, so a bad var name fails even when no op uses it.
    Map<String, String> vars = vars(a);
    List<Op> ops = new ArrayList<>();
    // A single op object is accepted in place of the list.
    JsonArray list;
    // A lone op object is wrapped into a one-element array, so both forms take the same loop.
    if (a.has("ops") && a.json().get("ops").isJsonObject()) {
      list = new JsonArray();
      list.add(a.json().get("ops"));
    } else {
      list = a.array("ops");
    }
    // An empty ops array is an error rather than a job that does nothing.
    if (list.isEmpty()) throw new EditException("ops is empty");
    for (int i = 0; i < list.size(); i++) {
      // Default outside the try: a failure may happen before the name was read.
      String type = "?";
      try {
        if (!list.get(i).isJsonObject()) throw new EditException("must be an object");
        JsonObject op = list.get(i).getAsJsonObject();
        // The op name is read early, where possible, so later failures of this op can still name
        // it in the message.
        if (op.has("op") && op.get("op").isJsonPrimitive()) type = op.get("op").getAsString();
        // The per-op Args are built from the op with its vars expanded, and they carry the batch
        // origin.
        Args opArgs = a.with(vars.isEmpty() ? op : withVars(op, vars), origin);
        // Reading "op" as a required string makes a missing op name throw inside the try, so the
        // error gets this op's index.
        type = opArgs.str("op");
        // addAll, because clone, terrain and roof ops can each expand into several ops.
        ops.addAll(parseOp(type, opArgs));
      } catch (EditException e) {
        // For example, a bad mode in the third op becomes "ops[2] (fill): mode must be solid,
        // walls or outline".
        throw new EditException("ops[" + i + "] (" + type + "): " + e.getMessage(), e);
      } catch (RuntimeException e) {
        // Missing fields and wrong JSON types also get the op index and name.
        throw new EditException(
            "ops[" + i + "] (" + type + "): bad arguments: " + e.getMessage(), e);
      }
    }
    return ops;
  }

  /** The var definitions of a batch, validated and order-preserving. */
  private static Map<String, String> vars(Args a) {
    // A LinkedHashMap keeps the definition order, which is the order expand lists names in when a
    // var is unknown.
    Map<String, String> vars = new LinkedHashMap<>();
    if (!a.has("vars")) return vars;
    for (Map.Entry<String, JsonElement> e : a.object("vars").entrySet()) {
      // The name is checked by prefixing $ and matching VAR in full, so "W" and "_a1" pass while
      // "2x" and "a-b" fail.
      if (!VAR.matcher("$" + e.getKey()).matches())
        throw new EditException(
            "var name '" + e.getKey() + "' must be letters, digits or _");
      // Any JSON primitive passes, and getAsString turns a number such as 3 into "3"; arrays and
      // objects are rejected.
      if (!e.getValue().isJsonPrimitive())
        throw new EditException("var '" + e.getKey() + "' must be a string");
      vars.put(e.getKey(), e.getValue().getAsString());
    }
    return vars;
  }

  /**
   * The op with every $var expanded in its pattern-typed fields, so
   * everything downstream parses exactly what it parses for an op written
   * out by hand.
   */
  private static JsonObject withVars(JsonObject op, Map<String, String> vars) {
    // The op is deep-copied, so the caller's JSON is never changed by expansion.
    JsonObject out = op.deepCopy();
    // Only these string fields are expanded; numeric fields and coordinates are left as given.
    for (String field : List.of("pattern", "from", "stairs", "gable", "ridge", "block"))
      if (isString(out.get(field)))
        out.addProperty(field, expand(out.get(field).getAsString(), vars));
    // The palette states of an inline blueprint.
    if (out.has("blueprint") && out.get("blueprint").isJsonObject()) {
      JsonElement palette = out.getAsJsonObject("blueprint").get("palette");
      if (palette != null && palette.isJsonObject()) {
        for (Map.Entry<String, JsonElement> e : palette.getAsJsonObject().entrySet())
          if (isString(e.getValue()))
            e.setValue(new JsonPrimitive(expand(e.getValue().getAsString(), vars)));
      }
    }
    // In grouped form the keys are expanded into a new object. If two keys expand to the same
    // state, the later group replaces the earlier one.
    JsonElement blocks = out.get("blocks");
    if (blocks != null && blocks.isJsonObject()) {
      // The state string is the KEY of a group, not a value in it; a grouped
      // blocks map still expands.
      JsonObject grouped = new JsonObject();
      blocks.getAsJsonObject().entrySet()
          .forEach(e -> grouped.add(expand(e.getKey(), vars), e.getValue()));
      out.add("blocks", grouped);
    } else if (blocks != null && blocks.isJsonArray()) {
      // [x,y,z,"state"] entries; coordinates are numbers and left alone
      for (JsonElement e : blocks.getAsJsonArray())
        if (e.isJsonArray()
            && e.getAsJsonArray().size() == 4
            && isString(e.getAsJsonArray().get(3)))
          e.getAsJsonArray().set(3, new JsonPrimitive(expand(e.getAsJsonArray().get(3).getAsString(), vars)));
    }
    return out;
  }

  /**
   * True only for string primitives, so numbers and booleans are never expanded.
   */
  private static boolean isString(JsonElement e) {
    return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString();
  }

  /**
   * Replaces each $name with its value and throws, listing the known names, on the first name it
   * cannot find.
   */
  private static String expand(String text, Map<String, String> vars) {
    // Text without a $ is returned as it is, without running the matcher.
    if (text.indexOf('$') < 0) return text;
    Matcher m = VAR.matcher(text);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      String value = vars.get(m.group(1));
      if (value == null)
        throw new EditException(
            "unknown var $" + m.group(1) + "; vars: " + String.join(", ", vars.keySet()));
      // quoteReplacement inserts the value literally, so a value containing "$X" or a backslash is
      // not expanded again.
      m.appendReplacement(out, Matcher.quoteReplacement(value));
    }
    return m.appendTail(out).toString();
  }

  /**
   * A var name starts with a letter or underscore, followed by letters, digits or underscores.
   * vars() uses the same pattern to check definitions.
   */
  private static final Pattern VAR =
      Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)");

  /** Longest chat message tell sends. */
  private static final int MAX_TELL = 256;

  /** Most blocks one blocks op may expand to. */
  private static final int MAX_BLOCKS_PER_OP = 200_000;

  /** Longest side a roof footprint may have. */
  private static final int MAX_ROOF_SIDE = 256;

  /** Prefix of every tell message. */
  private static final String TELL_PREFIX = "[AIBuilder] ";

  /** Parse one op by type; clone, terrain and roof ops may yield several. */
  static List<Op> parseOp(String type, Args a) {
    // clone, foundation, overlay and roof produce a list; every other type becomes a single op
    // from parseOne.
    return switch (type) {
      case "clone" -> cloneOps(a);
      case "foundation", "overlay" -> terrainOps(type, a);
      case "roof" -> roofOps(a);
      default -> List.of(parseOne(type, a));
    };
  }

  /**
   * Each case calls a.only first with its allowed keys, then reads required arguments; those
   * without defaults throw when missing.
   */
  private static Op parseOne(String type, Args a) {
    return switch (type) {
      case "fill" -> {
        // fill with a "from" mask becomes a Replace op, which is why any mode other than solid is
        // rejected alongside it.
        a.only("fill", "region", "pattern", "mode", "from");
        Box box = a.region("region");
        String pattern = a.str("pattern");
        String mode = a.str("mode", "solid");
        if (a.has("from")) {
          if (!mode.equals("solid"))
            throw new EditException("\"from\" only works with mode solid");
          yield new Op.Replace(box, a.str("from"), pattern);
        }
        yield switch (mode) {
          case "solid" -> new Op.Fill(box, pattern);
          case "walls" -> new Op.Walls(box, pattern);
          case "outline" -> new Op.Outline(box, pattern);
          default -> throw new EditException("mode must be solid, walls or outline");
        };
      }
      case "replace" -> {
        a.only("replace", "region", "from", "pattern");
        yield new Op.Replace(a.region("region"), a.str("from"), a.str("pattern"));
      }
      case "walls" -> {
        a.only("walls", "region", "pattern");
        yield new Op.Walls(a.region("region"), a.str("pattern"));
      }
      case "outline" -> {
        a.only("outline", "region", "pattern");
        yield new Op.Outline(a.region("region"), a.str("pattern"));
      }
      case "line" -> {
        // A negative thickness becomes 0, so a line is at least one block wide.
        a.only("line", "from", "to", "pattern", "thickness");
        yield new Op.Line(
            a.vec("from"),
            a.vec("to"),
            a.str("pattern"),
            Math.max(0, a.dbl("thickness", 0)));
      }
      // Both names share one case; a.only is given "set_blocks" for either.
      case "blocks", "set_blocks" -> {
        a.only("set_blocks", "origin", "blocks");
        yield blocks(a);
      }
      case "cylinder" -> {
        a.only("cylinder", "base", "radius", "radius_z", "height", "pattern", "hollow");
        // radius is required; radius_z defaults to it, and a height of 0 or below becomes 1.
        double radius = a.dbl("radius");
        yield new Op.Cylinder(
            a.vec("base"),
            a.str("pattern"),
            radius,
            a.dbl("radius_z", radius),
            Math.max(1, a.integer("height")),
            a.bool("hollow", false));
      }
      case "sphere" -> {
        a.only("sphere", "center", "radius", "radius_y", "radius_z", "pattern", "hollow");
        // radius_y and radius_z each fall back to radius, giving a sphere when only radius is set.
        double radius = a.dbl("radius");
        yield new Op.Sphere(
            a.vec("center"),
            a.str("pattern"),
            radius,
            a.dbl("radius_y", radius),
            a.dbl("radius_z", radius),
            a.bool("hollow", false));
      }
      case "pyramid" -> {
        // A size of 0 or below becomes 1.
        a.only("pyramid", "base", "size", "pattern", "hollow");
        yield new Op.Pyramid(
            a.vec("base"),
            a.str("pattern"),
            Math.max(1, a.integer("size")),
            a.bool("hollow", false));
      }
      case "paste", "place_blueprint" -> {
        a.only("place_blueprint", "blueprint", "path", "name", "origin", "rotation");
        // Any multiple of 90 passes here, including -90 or 450, while cloneOps accepts only 0, 90,
        // 180 and 270.
        int rotation = a.integer("rotation", 0);
        if (rotation % 90 != 0) throw new EditException("rotation must be a multiple of 90");
        yield new Op.Paste(blueprint(a), a.vec("origin"), rotation);
      }
      case "smooth" -> {
        a.only("smooth", "region", "iterations");
        // iterations defaults to 2 and must be 1..10.
        yield new Op.Smooth(a.region("region"), range(a, "iterations", 2, 1, 10));
      }
      case "tree" -> {
        a.only("tree", "at", "type");
        // The tree type defaults to oak and is not checked against a list here.
        yield new Op.Tree(a.vec("at"), a.str("type", "oak"));
      }
      case "light" -> {
        a.only("light", "region", "block");
        // The light block defaults to torch.
        yield new Op.Light(a.region("region"), a.str("block", "torch"));
      }
      default -> throw new EditException(
          "unknown op '"
              + type
              + "'; use fill, blocks, roof, tree, cylinder, sphere, pyramid,"
              + " line, paste, clone, foundation, overlay, smooth or light");
    };
  }

  /** Copy a region as pastes: optionally rotated, flipped and repeated every step. */
  private static List<Op> cloneOps(Args a) {
    // clone takes only region, to, rotation, flip, repeat, step and air.
    a.only("clone", "region", "to", "rotation", "flip", "repeat", "step", "air");
    Box box = a.region("region");
    Vec3 to = a.vec("to");
    // Only 0, 90, 180 and 270 are accepted here.
    int rotation = a.integer("rotation", 0);
    if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270)
      throw new EditException("rotation must be 0, 90, 180 or 270");
    String flip = a.str("flip", null);
    if (flip != null && !flip.equals("x") && !flip.equals("z"))
      throw new EditException("flip must be \"x\" or \"z\"");
    // repeat must be 1..64; for example, 65 is rejected before anything is read.
    int repeat = a.integer("repeat", 1);
    if (repeat < 1 || repeat > 64) throw new EditException("repeat must be 1..64");
    int[] step = {0, 0, 0};
    if (a.has("step")) {
      JsonElement s = a.json().get("step");
      if (!s.isJsonArray() || s.getAsJsonArray().size() != 3)
        throw new EditException("\"step\" must be [dx,dy,dz]");
      for (int i = 0; i < 3; i++) {
        JsonElement d = s.getAsJsonArray().get(i);
        if (!d.isJsonPrimitive() || !d.getAsJsonPrimitive().isNumber())
          throw new EditException("\"step\" must be [dx,dy,dz] numbers");
        // Each step component must be a JSON number; getAsInt reads it as an int.
        step[i] = d.getAsInt();
      }
    } else if (repeat > 1) {
      // Without a step, every copy would land at "to", so more than one copy needs a step.
      throw new EditException("repeat needs \"step\": [dx,dy,dz] between copies");
    }
    // Air is skipped unless "air" is true.
    Blueprint bp =
        Blueprint.ofStates(
            box.sizeX(), box.sizeY(), box.sizeZ(),
            a.service().read(a.caller().world(), box), !a.bool("air", false));
    // The flip is applied once to the blueprint, so every repeated copy is flipped the same way.
    if (flip != null) bp = bp.flipped(flip.charAt(0));
    List<Op> ops = new ArrayList<>();
    // Copy i is offset by i steps; for example, to [0,64,0], step [10,0,0] and repeat 3 give
    // pastes at x 0, 10 and 20.
    for (int i = 0; i < repeat; i++)
      ops.add(new Op.Paste(bp, to.add(step[0] * i, step[1] * i, step[2] * i), rotation));
    return ops;
  }

  /** A gable or hip roof over the wall footprint at the region's bottom y. */
  private static List<Op> roofOps(Args a) {
    // roof takes only region, stairs, style, along, overhang, gable and ridge.
    a.only("roof", "region", "stairs", "style", "along", "overhang", "gable", "ridge");
    Box box = a.region("region");
    // The side limit is checked on the region before any roof ops are built.
    if (box.sizeX() > MAX_ROOF_SIDE || box.sizeZ() > MAX_ROOF_SIDE)
      throw new EditException("roof is at most " + MAX_ROOF_SIDE + " blocks a side");
    // The footprint is flattened to the region's bottom y, the eaves; a region from y 70 to 75
    // becomes 70 to 70.
    Box walls = box.withY(box.min().y(), box.min().y());
    String stairs = a.str("stairs");
    // overhang defaults to 1 and must be 0..8.
    int overhang = range(a, "overhang", 1, 0, 8);
    String ridge = a.str("ridge", null);
    String style = a.str("style", "gable");
    // A hip roof has no gable ends or ridge direction, so along and gable are rejected for that
    // style.
    if (style.equals("hip")) {
      if (a.has("along") || a.has("gable"))
        throw new EditException("\"along\" and \"gable\" only apply to style gable");
      return Roofs.hip(walls, stairs, overhang, ridge);
    }
    if (!style.equals("gable")) throw new EditException("style must be gable or hip");
    // The ridge runs along the longer side unless told otherwise.
    String along = a.str("along", box.sizeX() >= box.sizeZ() ? "x" : "z");
    if (!along.equals("x") && !along.equals("z"))
      throw new EditException("along must be \"x\" or \"z\"");
    return Roofs.gable(walls, stairs, along.equals("x"), overhang, ridge, a.str("gable", null));
  }

  /** Foundation and overlay ops, computed from the ground as it is before the call. */
  private static List<Op> terrainOps(String type, Args a) {
    // foundation takes only region and pattern; overlay also takes depth or raise, but not both.
    if (type.equals("foundation")) {
      a.only("foundation", "region", "pattern");
    } else {
      a.only("overlay", "region", "pattern", "depth", "raise");
      if (a.has("depth") && a.has("raise"))
        throw new EditException("give \"depth\" or \"raise\", not both");
    }
    Box box = a.region("region");
    String pattern = a.str("pattern");
    // depth defaults to 1 (range 1..16) and raise to 0 (range 0..16). foundation reads neither and
    // passes 0 for both.
    int depth = type.equals("overlay") ? range(a, "depth", 1, 1, 16) : 0;
    int raise = type.equals("overlay") ? range(a, "raise", 0, 0, 16) : 0;
    // The ground is read while the op is parsed, so these ops see the world as it was before the
    // whole call.
    String[] states = a.service().read(a.caller().world(), box);
    return type.equals("foundation")
        ? Terrain.foundation(box, states, pattern)
        : Terrain.overlay(box, states, pattern, depth, raise);
  }

  /** An integer argument checked to lie in min..max. */
  private static int range(Args a, String name, int def, int min, int max) {
    // For example, limit 0 throws "limit must be 1..100"; a missing argument takes def without a
    // range check.
    int v = a.integer(name, def);
    if (v < min || v > max) throw new EditException(name + " must be " + min + ".." + max);
    return v;
  }

  /**
   * Place individual blocks: either a map from state to {@code [x,y,z]} points
   * or {@code [x1,y1,z1,x2,y2,z2]} boxes, or a list of {@code [x,y,z,state]}.
   * With an origin, coordinates are offsets from it. Doors, beds and tall
   * plants get their missing half.
   */
  private static Op blocks(Args a) {
    // The origin comes from the op's own Args; when set, coordinates must be numeric offsets from
    // it.
    Vec3 origin = a.has("origin") ? a.vec("origin") : null;
    List<Op.BlockAt> list = new ArrayList<>();
    // {"state": [[x,y,z], [x1,y1,z1,x2,y2,z2], ...]}
    JsonElement blocks = a.json().get("blocks");
    if (blocks != null && blocks.isJsonObject()) {
      for (Map.Entry<String, JsonElement> group : blocks.getAsJsonObject().entrySet()) {
        // at is the path used in every error message of this group, such as blocks["stone"][2].
        String at = "blocks[\"" + group.getKey() + "\"]";
        if (!group.getValue().isJsonArray())
          throw new EditException(
              at + " must be [[x,y,z],...], got " + group.getValue());
        JsonArray positions = group.getValue().getAsJsonArray();
        for (int n = 0; n < positions.size(); n++) {
          JsonElement e = positions.get(n);
          // Anything that is not an array counts as size 0, so it fails the size check with the
          // same message.
          int size = e.isJsonArray() ? e.getAsJsonArray().size() : 0;
          if (size != 3 && size != 6)
            throw new EditException(
                at + "[" + n + "] must be [x,y,z] or a box [x1,y1,z1,x2,y2,z2], got " + e);
          JsonArray p = e.getAsJsonArray();
          // The first three values are a point; for a box they are the first corner.
          Vec3 from = position(a, origin, p, 0, at + "[" + n + "]");
          if (size == 3) {
            list.add(new Op.BlockAt(from, group.getKey()));
            continue;
          }
          Box run = Box.of(from, position(a, origin, p, 3, at + "[" + n + "]"));
          // The limit is checked before the run is expanded. For example, with 10 blocks already
          // listed, a 100x100x20 box gives 200,010 and is rejected.
          if (list.size() + run.volume() > MAX_BLOCKS_PER_OP)
            throw new EditException(
                at + "[" + n + "] makes the op larger than "
                    + MAX_BLOCKS_PER_OP + " blocks; use fill");
          // The run is expanded into single BlockAt entries, layer by layer along y, then z, then
          // x.
          for (int y = run.min().y(); y <= run.max().y(); y++)
            for (int z = run.min().z(); z <= run.max().z(); z++)
              for (int x = run.min().x(); x <= run.max().x(); x++)
                list.add(new Op.BlockAt(new Vec3(x, y, z), group.getKey()));
        }
      }
    }
    // [[x,y,z,"state"], ...]
    else if (blocks != null && blocks.isJsonArray()) {
      JsonArray entries = blocks.getAsJsonArray();
      for (int n = 0; n < entries.size(); n++) {
        JsonElement e = entries.get(n);
        String at = "blocks[" + n + "]";
        // The fourth element must be a primitive; a number there is read with getAsString as its
        // text.
        if (!e.isJsonArray()
            || e.getAsJsonArray().size() != 4
            || !e.getAsJsonArray().get(3).isJsonPrimitive())
          throw new EditException(at + " must be [x,y,z,\"state\"], got " + e);
        list.add(new Op.BlockAt(position(a, origin, e.getAsJsonArray(), 0, at), e.getAsJsonArray().get(3).getAsString()));
      }
    } else {
      throw new EditException(
          "\"blocks\" must be {\"state\":[[x,y,z],...]} or [[x,y,z,\"state\"],...]");
    }
    // An empty map, empty groups or an empty array all end here rather than producing an empty op.
    if (list.isEmpty()) throw new EditException("no blocks");
    // Halves.complete receives the full list, after every group or entry has been expanded.
    return new Op.Blocks(Halves.complete(list));
  }

  /** Box corners and points run off the origin when one is given. */
  private static Vec3 position(Args a, Vec3 origin, JsonArray b, int first, String at) {
    // The three values at first..first+2 are copied into a new array, so Args.vec can accept ~
    // strings and the at label in its errors.
    if (origin == null) {
      // Without an origin, Args.vec handles ~ relative coordinates.
      JsonArray xyz = new JsonArray();
      for (int i = first; i < first + 3; i++) xyz.add(b.get(i));
      return a.vec(xyz, at);
    }
    // With an origin, every coordinate must be a plain number, because ~ would have no meaning as
    // an offset.
    for (int i = first; i < first + 3; i++)
      if (!b.get(i).isJsonPrimitive() || !b.get(i).getAsJsonPrimitive().isNumber())
        throw new EditException(
            at + ": with origin, x/y/z must be numbers (offsets), got " + b.get(i));
    // For example, origin [100,64,100] and point [2,0,-1] give [102,64,99].
    return origin.add(b.get(first).getAsInt(), b.get(first + 1).getAsInt(), b.get(first + 2).getAsInt());
  }

  /** Resolve a blueprint from the inline object, a saved name or a file. */
  private static Blueprint blueprint(Args a) {
    // Exactly one source must be given; none or two of blueprint, path and name are both errors.
    int given = (a.has("blueprint") ? 1 : 0) + (a.has("path") ? 1 : 0) + (a.has("name") ? 1 : 0);
    if (given != 1) throw new EditException("give exactly one of \"blueprint\", \"path\" or \"name\"");
    if (a.has("blueprint")) return nativeBlueprint(a.object("blueprint"));
    // A saved name is read from savedDir as a palette-and-layers file.
    if (a.has("name")) return nativeBlueprint(readSavedBlueprint(a.str("name"), a.service()));
    // The path is checked (absolute, allowed extension, allowed directory, size) before any read.
    Path path = blueprintPath(a.str("path"), a);
    // Schematic files are decoded by the bridge; .json files use the palette-and-layers format.
    if (!path.getFileName().toString().endsWith(".json")) {
      // The bridge receives maxVolumePerOp as the limit for the schematic it reads.
      Schematic s = a.service().bridge().readSchematic(path, a.service().config().maxVolumePerOp());
      // true is the same flag value cloneOps passes when air is not asked for.
      return Blueprint.ofStates(s.sizeX(), s.sizeY(), s.sizeZ(), s.states(), true);
    }
    return nativeBlueprint(readBlueprintFile(path));
  }

  /** A blueprint from a palette-and-layers object. */
  private static Blueprint nativeBlueprint(JsonObject json) {
    // Both palette and layers must be present before anything is parsed.
    if (!json.has("palette") || !json.has("layers"))
      throw new EditException("blueprint needs palette and layers");
    Map<Character, String> palette = new LinkedHashMap<>();
    for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("palette").entrySet()) {
      // Palette keys must be single characters, because rows refer to blocks one character at a
      // time.
      if (e.getKey().length() != 1)
        throw new EditException("palette keys must be one character: '" + e.getKey() + "'");
      // Values are read with getAsString, so the palette's own entries carry the state names.
      palette.put(e.getKey().charAt(0), e.getValue().getAsString());
    }
    List<List<String>> layers = new ArrayList<>();
    // Each layer must be an array of row strings; row syntax such as repeats is left to
    // Blueprint.of.
    for (JsonElement layer : json.getAsJsonArray("layers")) {
      List<String> rows = new ArrayList<>();
      for (JsonElement row : layer.getAsJsonArray()) rows.add(row.getAsString());
      layers.add(rows);
    }
    return Blueprint.of(palette, layers);
  }

  /** Largest blueprint file read from disk. */
  private static final long MAX_BLUEPRINT_BYTES = 5L * 1024 * 1024;

  /**
   * Checks a user-given path and returns it normalized; the file itself is not read here.
   */
  private static Path blueprintPath(String pathString, Args a) {
    Path path = Path.of(pathString);
    // Relative paths are rejected, so the outcome never depends on the server's working directory.
    if (!path.isAbsolute()) throw new EditException("path must be absolute");
    // The path is normalized before the directory check, so /a/bp/../x.json is checked as
    // /a/x.json.
    path = path.normalize();
    String file = path.getFileName().toString();
    if (!file.endsWith(".json") && !file.endsWith(".schem") && !file.endsWith(".schematic"))
      throw new EditException("path must be a .json, .schem or .schematic file");
    List<Path> allowed = a.blueprintDirs();
    // With no configured blueprint dirs, any absolute path with an allowed extension passes this
    // check.
    if (!allowed.isEmpty() && allowed.stream().noneMatch(path::startsWith))
      throw new EditException("path is outside safety.blueprint-dirs");
    try {
      // Files.size also throws for a missing file, which ends up in the "cannot read" message
      // below.
      if (Files.size(path) > MAX_BLUEPRINT_BYTES)
        throw new EditException("blueprint file is larger than " + MAX_BLUEPRINT_BYTES / (1024 * 1024) + " MB");
      return path;
    } catch (IOException e) {
      // Only the file name and the exception's class name go into the message.
      throw new EditException("cannot read " + path.getFileName() + ": " + e.getClass().getSimpleName());
    }
  }

  /** Where blueprints saved by {@code save_blueprint} live and are pasted from. */
  private static Path savedDir(BuildService service) {
    // Resolved under the service's data directory each time, so a changed dataDir takes effect on
    // the next call.
    return service.dataDir().resolve("blueprints");
  }

  /**
   * Lowercase letters, digits, _ and -, 1 to 40 characters; listing and reading both filter with
   * the same pattern.
   */
  private static final Pattern SAVED_NAME =
      Pattern.compile("[a-z0-9_-]{1,40}");

  /** A saved name becomes a file name, so it is kept to a small character set. */
  private static String savedName(String name) {
    // For example, "Tower" fails because of its capital letter, and "a/b" fails, so a name cannot
    // leave savedDir.
    if (!SAVED_NAME.matcher(name).matches())
      throw new EditException("name must be 1-40 of a-z, 0-9, _ and -");
    return name;
  }

  /** Names saved in the blueprints directory, sorted. */
  private static List<String> savedBlueprints(BuildService service) {
    // A missing or unreadable directory gives an empty list rather than an error.
    try (Stream<Path> files = Files.list(savedDir(service))) {
      // Only .json files are listed; the five-character suffix is removed, and names that fail
      // SAVED_NAME are dropped.
      return files
          .map(p -> p.getFileName().toString())
          .filter(f -> f.endsWith(".json"))
          .map(f -> f.substring(0, f.length() - 5))
          .filter(n -> SAVED_NAME.matcher(n).matches())
          .sorted()
          .toList();
    } catch (IOException e) {
      return List.of();
    }
  }

  /** Read a saved blueprint by name. */
  private static JsonObject readSavedBlueprint(String name, BuildService service) {
    // The name is validated before it is resolved against savedDir.
    Path path = savedDir(service).resolve(savedName(name) + ".json");
    if (!Files.isRegularFile(path)) {
      // The error lists the saved names, or says none exist yet, so the model can retry with a
      // valid one.
      List<String> saved = savedBlueprints(service);
      throw new EditException("no saved blueprint '" + name + "'; "
          + (saved.isEmpty() ? "none saved yet (use save_blueprint)" : "saved: " + String.join(", ", saved)));
    }
    return readBlueprintFile(path);
  }

  /**
   * Handler of save_blueprint: stores a region in the same palette-and-layers form that
   * nativeBlueprint reads.
   */
  private static ToolResult saveBlueprint(Args a, BuildService service) {
    a.only("save_blueprint", "name", "region");
    String name = savedName(a.str("name"));
    Box box = a.region("region");
    // The region is read directly with service.read, without service.reading.
    String[] states = service.read(a.caller().world(), box);
    RegionCodec.Encoded enc;
    try {
      // An encode error is rethrown with "read" changed to "save" in its advice.
      enc = RegionCodec.encode(box, states);
    } catch (EditException e) {
      throw new EditException(e.getMessage().replace("read a smaller region", "save a smaller region"), e);
    }
    JsonObject json = new JsonObject();
    JsonObject palette = new JsonObject();
    enc.palette().forEach((k, v) -> palette.addProperty(String.valueOf(k), v));
    json.add("palette", palette);
    JsonArray layers = new JsonArray();
    for (List<String> layer : enc.layers()) {
      JsonArray rows = new JsonArray();
      layer.forEach(rows::add);
      layers.add(rows);
    }
    json.add("layers", layers);
    try {
      // The directory is created on first save. writeString replaces an existing file of the same
      // name.
      Files.createDirectories(savedDir(service));
      Files.writeString(savedDir(service).resolve(name + ".json"), json.toString());
    } catch (IOException e) {
      throw new EditException("cannot save " + name + ": " + e.getClass().getSimpleName());
    }
    var out = new JsonObject();
    out.addProperty("saved", name);
    out.addProperty("size", box.sizeX() + "x" + box.sizeY() + "x" + box.sizeZ());
    // blocks counts the non-air states of the region read here.
    out.addProperty("blocks", Arrays.stream(states).filter(s -> !RegionCodec.isAir(s)).count());
    return ToolResult.of(out);
  }

  /**
   * Reads a blueprint JSON file within the size limit and returns its top-level object.
   */
  private static JsonObject readBlueprintFile(Path path) {
    try {
      // The size is checked again here because saved names reach this method without going through
      // blueprintPath.
      if (Files.size(path) > MAX_BLUEPRINT_BYTES)
        throw new EditException("blueprint file is larger than " + MAX_BLUEPRINT_BYTES / (1024 * 1024) + " MB");
      // A file whose top level is not an object throws when converted, and that is caught below.
      return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
    } catch (IOException e) {
      throw new EditException("cannot read " + path.getFileName() + ": " + e.getClass().getSimpleName());
    } catch (RuntimeException e) {
      // The size error from above is passed on unchanged rather than turned into the JSON message.
      if (e instanceof EditException ee) throw ee;
      throw new EditException(path.getFileName() + " is not a valid blueprint JSON object");
    }
  }

  /** A JSON schema object from a properties fragment and required names. */
  private static JsonObject schema(String props, String... required) {
    // Every tool accepts the optional player and world.
    String properties =
        props.isEmpty()
            ? COMMON
            : props + "," + COMMON;
    // The text is parsed into a JsonObject, so a malformed fragment throws while the tool is being
    // registered.
    JsonObject s =
        JsonParser.parseString("{\"type\":\"object\",\"properties\":{" + properties + "}}").getAsJsonObject();
    // The required array is added only when names are given.
    if (required.length > 0) {
      JsonArray req = new JsonArray();
      for (String r : required) req.add(r);
      s.add("required", req);
    }
    return s;
  }

  /**
   * The optional player and world properties appended to every schema.
   */
  private static final String COMMON =
      "\"player\":{\"type\":\"string\"},\"world\":{\"type\":\"string\"}";

  /**
   * The build tool's description. It documents keys that parseOne, cloneOps, roofOps and
   * terrainOps read, so changes to those parsers need matching changes here.
   */
  private static final String BUILD =
      "Edits the world; ops run in order as ONE undo step. origin=[x,y,z] makes op"
      + " coordinates offsets from it; vars={\"W\":\"70%stone_bricks,30%andesite\"}"
      + " lets patterns and states say $W. Each op is {\"op\":name,...}:\n"
      + "fill: region, pattern, mode=solid|walls|outline, from=mask to replace\n"
      + "blocks: blocks={\"state\":[[x,y,z] or box [x1,y1,z1,x2,y2,z2],...]}; doors,"
      + " beds and tall plants get their other half\n"
      + "roof: region=[x1,y,z1,x2,y,z2] (wall footprint, y=eaves), stairs, style=gable|hip,"
      + " along=x|z, overhang=1, gable=end-wall pattern, ridge\n"
      + "tree: at, type=oak|birch|spruce|jungle|acacia|dark_oak|cherry|large_oak\n"
      + "cylinder: base, radius, height, pattern, hollow, radius_z. sphere: center, radius,"
      + " pattern, hollow, radius_y, radius_z. pyramid: base, size, pattern, hollow. line: from,"
      + " to, pattern, thickness\n"
      + "paste: origin (min corner), rotation, and blueprint={palette:{\"S\":\"stone_bricks\","
      + "\"_\":\"air\"},layers:[[row per z] per y]} (rows run along +x; \"4S\" repeats; '.' keeps"
      + " the block; row \"^\" or \"3^\" repeats the row before, layer [\"^\"] the layer below), or"
      + " name=saved, or path=absolute .json/.schem\n"
      + "clone: region, to, rotation, flip=x|z, repeat, step=[dx,dy,dz], air\n"
      + "foundation: region, pattern (ground up to region top). overlay: region, pattern,"
      + " depth=1|raise. smooth: region, iterations. These see the ground as before the call\n"
      + "light: region, block=torch; lights dark floors, runs last";

  // JSON helpers

  static JsonArray vec(Vec3 v) {
    // Encodes a point as a three-number array [x,y,z].
    JsonArray a = new JsonArray();
    a.add(v.x());
    a.add(v.y());
    a.add(v.z());
    return a;
  }

  /**
   * Encodes a box as six numbers, min corner then max corner, the same shape REGION describes.
   */
  static JsonArray region(Box b) {
    JsonArray a = vec(b.min());
    a.addAll(vec(b.max()));
    return a;
  }

  /**
   * size is written as a string of the three box sizes joined by x.
   */
  static JsonObject boxJson(Box b) {
    JsonObject o = new JsonObject();
    o.add("min", vec(b.min()));
    o.add("max", vec(b.max()));
    o.addProperty("size", b.sizeX() + "x" + b.sizeY() + "x" + b.sizeZ());
    return o;
  }

  /**
   * Encodes the selection flat, with the box's min, max and size copied beside world, type and
   * volume.
   */
  private static JsonObject selectionJson(SelectionInfo sel) {
    JsonObject o = new JsonObject();
    o.addProperty("world", sel.world());
    o.addProperty("type", sel.type());
    JsonObject box = boxJson(sel.bounds());
    box.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
    o.addProperty("volume", sel.volume());
    // points_xz appears only when the selection has points; each point contributes its first two
    // values.
    if (!sel.points().isEmpty()) {
      JsonArray pts = new JsonArray();
      for (int[] p : sel.points()) {
        JsonArray pt = new JsonArray();
        pt.add(p[0]);
        pt.add(p[1]);
        pts.add(pt);
      }
      o.add("points_xz", pts);
    }
    return o;
  }

  /**
   * Optional parts (non-air bounds, surface range and heightmap) are left out when the summary
   * does not have them.
   */
  private static JsonObject summaryJson(RegionCodec.Summary s) {
    JsonObject o = new JsonObject();
    o.add("box", boxJson(s.box()));
    o.addProperty("non_air", s.nonAir());
    if (s.nonAirBounds() != null) o.add("non_air_bounds", boxJson(s.nonAirBounds()));
    JsonObject counts = new JsonObject();
    s.counts().forEach(counts::addProperty);
    o.add("counts", counts);
    if (s.surfaceMin() != null) {
      JsonArray surface = new JsonArray();
      surface.add(s.surfaceMin());
      surface.add(s.surfaceMax());
      o.add("surface_y", surface);
    }
    if (s.heightmap() != null) {
      JsonArray rows = new JsonArray();
      s.heightmap().forEach(rows::add);
      o.add("heightmap_rows_z", rows);
      o.addProperty("heightmap_note", "per z row, values per x: top non-air y minus box min y, -1 = empty");
    }
    return o;
  }

  /** Compass direction of a yaw; yaw 0 faces south. */
  static String facing(float yaw) {
    // The yaw is folded into 0..360, so negatives work: -90 becomes 270, which is east, and 90 is
    // west. Boundary values go to the later direction: 45 is west, 135 north, 225 east and 315
    // south.
    float y = ((yaw % 360) + 360) % 360;
    if (y >= 315 || y < 45) return "south";
    if (y < 135) return "west";
    if (y < 225) return "north";
    return "east";
  }

}
