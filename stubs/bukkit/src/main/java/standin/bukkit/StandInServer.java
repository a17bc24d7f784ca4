// Stand-in for a Bukkit server: worlds, players, plugin loading and a console, all in memory in one JVM.
package standin.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Keeps worlds, players, plugins and commands in maps on one object that also serves as the plugin
 * manager. start makes the default world and loads jars, and every plugin callback, console line
 * and disablePlugin call runs on the scheduler's main thread through callOnMain, so
 * isPrimaryThread holds there as on a real server. Plugins are loaded in dependency order through
 * one shared class loader, and stop disables them in reverse.
 */
public final class StandInServer implements Server, PluginManager {
    private static boolean loggingReady;

    private final Path dir;
    private final String version;
    private final boolean legacy;
    private final int minY, maxY;
    private final Logger logger = Logger.getLogger("Server");
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final Console console = new Console();
    // Insertion order: getWorlds().get(0) is the default world.
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> pluginsByName = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private URLClassLoader loader;
    private volatile boolean stopped;

    private StandInServer(Path dir, String version) {
        this.dir = dir;
        this.version = version;
        String[] parts = version.split("\\.");
        int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        legacy = minor < 13;
        // 1.18 raised the build range to -64..319.
        minY = minor >= 18 ? -64 : 0;
        maxY = minor >= 18 ? 320 : 256;
    }

    /** Options: --version 1.20.4 | --dir run/server | --plugins a.jar,dir | --alias Alias=PluginName; then console lines from stdin. */
    public static void main(String[] args) throws IOException {
        String version = "1.20.4";
        Path dir = Path.of("run/server");
        List<Path> jars = new ArrayList<>();
        Map<String, String> aliases = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--version" -> version = args[++i];
                case "--dir" -> dir = Path.of(args[++i]);
                case "--plugins" -> {
                    for (String p : args[++i].split(",")) if (!p.isBlank()) jars.add(Path.of(p.trim()));
                }
                case "--alias" -> {
                    String[] kv = args[++i].split("=", 2);
                    aliases.put(kv[0], kv[1]);
                }
                default -> {
                    System.err.println("Unknown option " + args[i]
                            + "; use --version, --dir, --plugins <jar or folder>[,...], --alias <Alias>=<PluginName>");
                    System.exit(2);
                }
            }
        }
        StandInServer server = start(dir, version, jars, aliases);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) server.console(line);
        server.stop();
        // Threads a plugin left behind do not keep the process alive.
        System.exit(0);
    }

    public static StandInServer start(Path dir, String version, List<Path> pluginJars, Map<String, String> aliases) {
        setupLogging();
        StandInServer server = new StandInServer(dir, version);
        Bukkit.setServer(server);
        server.scheduler.start();
        server.createWorld("world");
        try {
            server.loadPlugins(pluginJars, aliases);
        } catch (RuntimeException e) {
            server.stop();
            throw e;
        }
        server.logger.info("Done: " + server.getBukkitVersion() + " in " + dir.toAbsolutePath()
                + ", " + server.plugins.size() + " plugin(s); type stop to stop");
        return server;
    }

    /** One line per record on stdout, where player and console chat goes too. */
    private static synchronized void setupLogging() {
        if (loggingReady) return;
        loggingReady = true;
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new StreamHandler(System.out, new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord r) {
                super.publish(r);
                flush();
            }
        });
    }

    private record Entry(Path jar, PluginDescriptionFile description) {
    }

    private void loadPlugins(List<Path> paths, Map<String, String> aliases) {
        List<Entry> found = new ArrayList<>();
        for (Path p : paths) {
            List<Path> jars;
            try (Stream<Path> list = Files.isDirectory(p) ? Files.list(p) : Stream.of(p)) {
                jars = list.filter(j -> j.toString().endsWith(".jar")).sorted().toList();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (Path jar : jars) {
                try (JarFile file = new JarFile(jar.toFile())) {
                    JarEntry yml = file.getJarEntry("plugin.yml");
                    if (yml == null) {
                        logger.severe("No plugin.yml in " + jar);
                        continue;
                    }
                    found.add(new Entry(jar, new PluginDescriptionFile(
                            new InputStreamReader(file.getInputStream(yml), StandardCharsets.UTF_8))));
                } catch (IOException | RuntimeException e) {
                    logger.log(Level.SEVERE, "Cannot read plugin.yml of " + jar, e);
                }
            }
        }
        List<Entry> order = order(found, aliases);
        URL[] urls = order.stream().map(e -> {
            try {
                return e.jar().toUri().toURL();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }).toArray(URL[]::new);
        // One loader for every jar, so plugins see each other's classes; org.bukkit comes from the parent only.
        loader = new URLClassLoader(urls, StandInServer.class.getClassLoader());
        callOnMain(() -> {
            List<JavaPlugin> loaded = new ArrayList<>();
            for (Entry e : order) {
                PluginDescriptionFile d = e.description();
                try {
                    Class<? extends JavaPlugin> main = Class.forName(d.getMain(), true, loader).asSubclass(JavaPlugin.class);
                    JavaPlugin plugin = JavaPluginLoader.create(main, d,
                            dir.resolve("plugins").resolve(d.getName()).toFile(), e.jar().toFile());
                    registerCommands(plugin);
                    pluginsByName.put(d.getName(), plugin);
                    plugins.add(plugin);
                    logger.info("Loading " + d.getFullName());
                    plugin.onLoad();
                    loaded.add(plugin);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                    logger.log(Level.SEVERE, "Could not load " + e.jar(), ex);
                }
            }
            for (JavaPlugin plugin : loaded) {
                logger.info("Enabling " + plugin.getDescription().getFullName());
                try {
                    JavaPluginLoader.setEnabled(plugin, true);
                } catch (RuntimeException | LinkageError ex) {
                    logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), ex);
                    scheduler.cancelTasks(plugin);
                    continue;
                }
                // Registered right away, so plugins enabled later already find the alias.
                if (plugin.isEnabled()) aliases.forEach((alias, target) -> {
                    if (target.equals(plugin.getName())) pluginsByName.put(alias, plugin);
                });
            }
            return null;
        });
    }

    /** Dependencies (depend and softdepend, through aliases) first; a plugin missing a hard dependency is skipped. */
    private List<Entry> order(List<Entry> found, Map<String, String> aliases) {
        List<Entry> left = new ArrayList<>(found);
        for (boolean dropped = true; dropped; ) {
            dropped = false;
            for (Entry e : List.copyOf(left)) {
                for (String dep : e.description().getDepend()) {
                    String name = aliases.getOrDefault(dep, dep);
                    if (left.stream().noneMatch(o -> o.description().getName().equals(name))) {
                        logger.severe("Could not load " + e.jar() + ": unknown dependency " + dep);
                        left.remove(e);
                        dropped = true;
                        break;
                    }
                }
            }
        }
        List<Entry> order = new ArrayList<>();
        while (!left.isEmpty()) {
            // When no plugin left has all its dependencies placed, as in a cycle, the first one
            // left goes next even with hard dependencies, where Bukkit refuses plugins caught in a
            // hard-dependency cycle.
            Entry next = left.stream().filter(e -> Stream.concat(e.description().getDepend().stream(),
                    e.description().getSoftDepend().stream()).map(d -> aliases.getOrDefault(d, d))
                    .allMatch(d -> left.stream().noneMatch(o -> o != e && o.description().getName().equals(d))))
                    .findFirst().orElse(left.get(0));
            left.remove(next);
            order.add(next);
        }
        return order;
    }

    private void registerCommands(JavaPlugin plugin) {
        plugin.getDescription().getCommands().forEach((name, props) -> {
            List<String> aliases = PluginDescriptionFile.list(props.get("aliases"));
            PluginCommand command = new PluginCommand(name, String.valueOf(props.getOrDefault("description", "")),
                    String.valueOf(props.getOrDefault("usage", "")), aliases, plugin);
            // The first claimant of a name or alias keeps it, and no pluginname:command form is
            // registered, though Bukkit's command map adds one for every command.
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
            for (String alias : aliases) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        });
    }

    /** Runs one console line on the main thread and returns what its sender was sent meanwhile. */
    public List<String> console(String line) {
        String trimmed = line.trim();
        if (trimmed.equals("stop")) {
            stop();
            return List.of();
        }
        return callOnMain(() -> {
            StandInSender sender = console;
            String command = trimmed;
            if (trimmed.startsWith("as ")) {
                String[] parts = trimmed.split("\\s+", 3);
                StandInPlayer player = parts.length == 3 ? player(parts[1]) : null;
                if (player == null) {
                    int before = console.messageCount();
                    console.sendMessage(parts.length < 3 ? "Usage: as <player> <command line>" : "No player named " + parts[1]);
                    return console.messagesSince(before);
                }
                sender = player;
                command = parts[2];
            }
            int before = sender.messageCount();
            try {
                dispatch(sender, command);
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Error running console line '" + line + "'", e);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
            return sender.messagesSince(before);
        });
    }

    private void dispatch(CommandSender sender, String line) {
        if (line.isEmpty()) return;
        String[] words = line.split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (sender == console && words[0].equals("players")) {
            List<StandInPlayer> online = players();
            if (online.isEmpty()) sender.sendMessage("No players online");
            for (StandInPlayer p : online) {
                Location l = p.getLocation();
                sender.sendMessage(p.getName() + " " + l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " "
                        + l.getZ() + " yaw " + l.getYaw() + " pitch " + l.getPitch());
            }
            return;
        }
        if (sender == console && words[0].equals("player")) {
            placeFromConsole(args);
            return;
        }
        // Exactly one leading slash goes, so //pos1 names the command /pos1.
        String name = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        PluginCommand command = commands.get(name.toLowerCase(Locale.ROOT));
        // A command of a disabled plugin reads as unknown here, where Bukkit's PluginCommand
        // throws CommandException.
        if (command == null || !command.getPlugin().isEnabled()) sender.sendMessage("Unknown command: " + name);
        else command.execute(sender, name, args);
    }

    private void placeFromConsole(String[] args) {
        int n = args.length - 1;
        if (n < 3 || n > 6) {
            console.sendMessage("Usage: player <name> [world] <x> <y> <z> [yaw pitch]");
            return;
        }
        boolean named = n == 4 || n == 6;
        try {
            double[] v = Arrays.stream(args, named ? 2 : 1, args.length).mapToDouble(Double::parseDouble).toArray();
            StandInPlayer old = player(args[0]);
            String world = named ? args[1] : old != null ? old.getWorld().getName() : "world";
            float yaw = v.length == 5 ? (float) v[3] : old != null ? old.getLocation().getYaw() : 0f;
            float pitch = v.length == 5 ? (float) v[4] : old != null ? old.getLocation().getPitch() : 0f;
            Player p = place(args[0], world, v[0], v[1], v[2], yaw, pitch);
            console.sendMessage("Placed " + p.getName() + " in " + world + " at " + v[0] + " " + v[1] + " " + v[2]);
        } catch (NumberFormatException e) {
            console.sendMessage("Usage: player <name> [world] <x> <y> <z> [yaw pitch]");
        }
    }

    /** Adds the player or moves them, keeping their view; an unknown world is created as flat ground. */
    public Player addPlayer(String name, String world, double x, double y, double z) {
        StandInPlayer old = player(name);
        Location l = old == null ? null : old.getLocation();
        return place(name, world, x, y, z, l == null ? 0f : l.getYaw(), l == null ? 0f : l.getPitch());
    }

    private Player place(String name, String worldName, double x, double y, double z, float yaw, float pitch) {
        Location at = new Location(createWorld(worldName), x, y, z, yaw, pitch);
        synchronized (players) {
            StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
            if (p != null) {
                p.teleport(at);
                return p;
            }
            p = new StandInPlayer(name, at);
            players.put(name.toLowerCase(Locale.ROOT), p);
            logger.info(name + " joined " + worldName);
            return p;
        }
    }

    private World createWorld(String name) {
        synchronized (worlds) {
            return worlds.computeIfAbsent(name, n -> new StandInWorld(n, legacy, minY, maxY));
        }
    }

    private StandInPlayer player(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase(Locale.ROOT));
        }
    }

    private List<StandInPlayer> players() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    public World world(String name) {
        return getWorld(name);
    }

    public Plugin plugin(String name) {
        return getPlugin(name);
    }

    /** Disables plugins in reverse order on the main thread, stops the threads and clears Bukkit's server. */
    public void stop() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        try {
            callOnMain(() -> {
                List<JavaPlugin> reverse = new ArrayList<>(plugins);
                Collections.reverse(reverse);
                for (JavaPlugin p : reverse) disable(p);
                return null;
            });
        } finally {
            scheduler.stop();
            try {
                if (loader != null) loader.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Cannot close the plugin class loader", e);
            }
            Bukkit.setServer(null);
            logger.info("Stopped");
        }
    }

    private void disable(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        logger.info("Disabling " + plugin.getDescription().getFullName());
        try {
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, false);
        } catch (RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        // Only tasks are cancelled after onDisable; Bukkit's disablePlugin also unregisters the
        // plugin's listeners and services.
        scheduler.cancelTasks(plugin);
    }

    /** Inline on the main thread, otherwise queued there and waited for. */
    private <T> T callOnMain(Callable<T> task) {
        try {
            return scheduler.isMainThread() ? task.call() : scheduler.callSyncMethod(null, task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getBukkitVersion() {
        return version + "-R0.1-SNAPSHOT";
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot that later joins do not change and that callers may modify, where Bukkit
        // returns an unmodifiable live view.
        return players();
    }

    @Override
    public Player getPlayerExact(String name) {
        return player(name);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer p : players()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    @Override
    public World getWorld(String name) {
        synchronized (worlds) {
            // Case-sensitive lookup, where Bukkit's getWorld ignores case.
            return worlds.get(name);
        }
    }

    /** Stored as given, with {@code minecraft:} added when the type has no namespace. */
    @Override
    public BlockData createBlockData(String data) {
        String s = data.trim();
        int bracket = s.indexOf('[');
        // Any string is accepted, an unknown type giving OTHER_BLOCK, where Bukkit rejects invalid
        // block data with IllegalArgumentException.
        if (!(bracket < 0 ? s : s.substring(0, bracket)).contains(":")) s = "minecraft:" + s;
        int colon = s.indexOf(':');
        String type = s.substring(colon + 1, bracket < 0 ? s.length() : s.indexOf('['));
        Material m = Material.getMaterial(type.toUpperCase(Locale.ROOT));
        return new StandInWorld.Data(s.intern(), m == null ? Material.OTHER_BLOCK : m);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Plugin getPlugin(String name) {
        // Exact match on the name or a registered alias; Bukkit's lookup also turns spaces into
        // underscores.
        return pluginsByName.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        callOnMain(() -> {
            disable(plugin);
            return null;
        });
    }

    private static final class Console extends StandInSender implements ConsoleCommandSender {
        Console() {
            super("CONSOLE", "");
        }
    }
}
