/*
 * The plugin's lifecycle and its /aibuilder command. onEnable runs once and wires everything in
 * order: it needs WorldEdit, picks a WorldEdit bridge, builds the BuildService, optionally a
 * History recorder, then Drafts, the tool registry and the MCP endpoint, and finally an optional
 * HTTP API and relay client that serve those tools. The fields are the state shared with onDisable
 * and onCommand. Each of them can stay null when enabling stops early or a part is switched off or
 * fails to start, so both later methods check before use. onCommand turns each subcommand into
 * calls on the markers, drafts or tool stats.
 */
package me.velralor.minecraftaibuilder.plugin;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;

import me.velralor.minecraftaibuilder.bridge.we6.We6Bridge;
import me.velralor.minecraftaibuilder.bridge.we7.We7Bridge;
import me.velralor.minecraftaibuilder.common.EditException;
import me.velralor.minecraftaibuilder.common.Vec3;
import me.velralor.minecraftaibuilder.common.WorldEditBridge;
import me.velralor.minecraftaibuilder.libs.gson.JsonObject;
import me.velralor.minecraftaibuilder.plugin.http.HttpApi;
import me.velralor.minecraftaibuilder.plugin.http.RestApi;
import me.velralor.minecraftaibuilder.plugin.mcp.McpEndpoint;
import me.velralor.minecraftaibuilder.plugin.mcp.ToolStats;
import me.velralor.minecraftaibuilder.plugin.relay.RelayClient;
import me.velralor.minecraftaibuilder.plugin.tools.ToolRegistry;
import me.velralor.minecraftaibuilder.plugin.tools.Tools;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The server's entry point: builds the services, opens the endpoints and serves /aibuilder. */
public final class AiBuilderPlugin extends JavaPlugin {

    /**
     * Stays null when onEnable returns early without WorldEdit, which is exactly what onCommand
     * tests to refuse commands.
     */
    private BuildService service;
    private Drafts drafts;
    private McpEndpoint mcp;
    /**
     * Null when HTTP is disabled or failed to start, so onDisable only stops a server that is
     * running.
     */
    private HttpApi http;
    /**
     * Null when no relay URL is set or the client constructor threw IllegalArgumentException.
     */
    private RelayClient relay;

    @Override
    public void onEnable() {
        // Returning before any field is set leaves them all null, which the null checks in
        // onDisable and onCommand rely on.
        if (Bukkit.getPluginManager().getPlugin("WorldEdit") == null) {
            getLogger().severe("WorldEdit is not installed; disabling.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        saveDefaultConfig();
        PluginConfig config = PluginConfig.load(getConfig());
        // The FastAsyncWorldEdit flag goes to whichever bridge is built, whatever its WorldEdit
        // version.
        boolean fawe = Bukkit.getPluginManager().getPlugin("FastAsyncWorldEdit") != null;
        // The probe for a WorldEdit 7 class decides between the two bridges; both get the same
        // flag.
        WorldEditBridge bridge = we7Present() ? new We7Bridge(fawe) : new We6Bridge(fawe);
        service = new BuildService(this, bridge, config, getDataFolder().toPath());
        // Stays null when history is off. It is still passed to the relay client below, and Drafts
        // gets the history config either way.
        History history = null;
        if (config.history().enabled()) {
            history = new History(this, service, config.history());
            service.setRecorder(history);
        }
        // Drafts takes the service in its constructor and is then handed back to it, so the two
        // refer to each other.
        drafts = new Drafts(service, config.drafts(), config.history(), getLogger());
        service.setDrafts(drafts);
        ToolRegistry registry = new ToolRegistry(service, getLogger());
        Tools.registerAll(registry, service);
        // Built whether or not HTTP is on, because the relay and the stats subcommand use it too.
        mcp = new McpEndpoint(registry, getDescription().getVersion());
        if (config.httpEnabled()) {
            http = new HttpApi(config.bind(), config.port(), config.token(), mcp, registry, getLogger());
            try {
                http.start();
            } catch (IOException e) {
                // A port that cannot be opened is only logged; clearing http keeps onDisable from
                // stopping a server that never started.
                getLogger().log(Level.SEVERE, "HTTP endpoint failed to start on port " + config.port(), e);
                http = null;
            }
        }
        // An empty relay URL means no relay at all.
        if (!config.relayUrl().isEmpty()) {
            // The relay's greeting describes this server. It is passed as hello::deepCopy, so each
            // use gets its own copy of the object.
            JsonObject hello = new JsonObject();
            hello.addProperty("name", Bukkit.getServer().getName());
            hello.addProperty("minecraft", BuildService.minecraftVersion());
            hello.addProperty("bridge", bridge.name());
            hello.addProperty("version", getDescription().getVersion());
            try {
                relay = new RelayClient(config.relayUrl(), config.relayToken(), mcp, new RestApi(registry),
                        history, drafts, service, hello::deepCopy, getLogger());
                relay.start();
            } catch (IllegalArgumentException e) {
                // A bad relay.url leaves the rest of the plugin running.
                getLogger().severe(e.getMessage());
            }
        }
        getLogger().info("Using " + bridge.name());
    }

    /**
     * Finding this class selects We7Bridge; a ClassNotFoundException falls back to We6Bridge.
     */
    private static boolean we7Present() {
        try {
            Class.forName("com.sk89q.worldedit.math.BlockVector3");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Any of the three may be null here, after an early return in onEnable or when a part was off
     * or failed.
     */
    @Override
    public void onDisable() {
        if (http != null) http.stop();
        if (relay != null) relay.stop();
        if (drafts != null) drafts.close();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (service == null) {
            sender.sendMessage("AI Builder is not running.");
            return true;
        }
        // Lowercasing makes subcommands case-insensitive; no arguments gives the empty string,
        // which falls through to the usage line.
        String sub = args.length == 0 ? "" : args[0].toLowerCase();
        try {
            switch (sub) {
                case "mark" -> mark(sender, args);
                case "unmark" -> unmark(sender, args);
                case "note" -> note(sender, args);
                case "draft" -> draft(sender, args);
                case "stats" -> stats(sender, args);
                default -> sender.sendMessage("Usage: /" + label + " <mark|unmark|note|draft|stats>");
            }
        } catch (EditException e) {
            sender.sendMessage(e.getMessage());
        }
        return true;
    }

    /**
     * Only a player can mark, with exactly one name. The marker goes at the block the player
     * stands in, and set reports whether an existing marker was moved.
     */
    private void mark(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player) || args.length != 2) {
            sender.sendMessage("Usage (as a player): /aibuilder mark <name>");
            return;
        }
        Location l = player.getLocation();
        Vec3 at = new Vec3(l.getBlockX(), l.getBlockY(), l.getBlockZ());
        boolean moved = service.markers().set(player.getWorld().getName(), args[1], at);
        sender.sendMessage((moved ? "Moved marker " : "Set marker ") + Markers.name(args[1]) + " to " + at);
    }

    private void unmark(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player) || args.length != 2) {
            sender.sendMessage("Usage (as a player): /aibuilder unmark <name>");
            return;
        }
        // A miss echoes the name exactly as typed, not the Markers.name form.
        boolean removed = service.markers().remove(player.getWorld().getName(), args[1]);
        sender.sendMessage(removed ? "Removed marker " + Markers.name(args[1]) : "No marker named " + args[1]);
    }

    /**
     * Any sender, the console included, may add a note. The words after "note" are joined with
     * single spaces, so "/aibuilder note roof here" stores "roof here"; the reply shows the text
     * addNote returns.
     */
    private void note(CommandSender sender, String[] args) {
        // An empty text is left to addNote, which refuses it.
        String note = service.markers().addNote(sender.getName(),
                String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        sender.sendMessage("Noted for the agent: " + note);
    }

    private void draft(CommandSender sender, String[] args) {
        // The action is lowercased; "/aibuilder draft" alone lists every open draft.
        String action = args.length > 1 ? args[1].toLowerCase() : "";
        if (args.length == 1) {
            if (drafts.openSummaries().isEmpty()) sender.sendMessage("No open drafts.");
            for (JsonObject d : drafts.openSummaries()) {
                // Prints one line per draft, for example "d1 in world: 3 edits, +10 -2 ~1" for
                // added, removed and changed blocks.
                sender.sendMessage(d.get("id").getAsString() + " in " + d.get("world").getAsString() + ": "
                        + d.get("edits").getAsInt() + " edits, +" + d.get("added").getAsLong() + " -"
                        + d.get("removed").getAsLong() + " ~" + d.get("changed").getAsLong());
            }
        } else if (action.equals("approve") && (args.length == 3
                || args.length == 4 && args[3].equalsIgnoreCase("force"))) {
            String id = args[2];
            boolean force = args.length == 4;
            // Approving reads the world in steps on the main thread and waits for them, so it must not run here.
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                try {
                    // EditException is caught inside the task because onCommand has already
                    // returned by the time the task runs.
                    sender.sendMessage("Approved draft " + id + ": " + drafts.approve(id, force, sender.getName()));
                } catch (EditException e) {
                    sender.sendMessage(e.getMessage());
                }
            });
        } else if (action.equals("reject") && args.length == 3) {
            // Reject runs on the command thread, so an EditException reaches onCommand's catch.
            sender.sendMessage("Rejected draft " + args[2] + ": " + drafts.reject(args[2], sender.getName()));
        } else {
            sender.sendMessage("Usage: /aibuilder draft [approve <id> [force] | reject <id>]");
        }
    }

    /**
     * Reads the call counters kept by the MCP endpoint; "reset" clears them and any other argument
     * gets the usage line.
     */
    private void stats(CommandSender sender, String[] args) {
        if (args.length == 2 && args[1].equalsIgnoreCase("reset")) {
            mcp.stats().reset();
            sender.sendMessage("Tool stats reset.");
        } else if (args.length == 1) {
            if (mcp.stats().rows().isEmpty()) sender.sendMessage("No tool calls yet.");
            for (ToolStats.Row r : mcp.stats().rows()) {
                sender.sendMessage(r.tool() + ": " + r.calls() + " calls, ~" + r.tokens() + " tokens ("
                        + r.argChars() + " arg chars, " + r.resultChars() + " result chars, "
                        + r.imagePixels() + " image pixels)");
            }
        } else {
            sender.sendMessage("Usage: /aibuilder stats [reset]");
        }
    }
}
