// Stand-in for Bukkit's JavaPlugin: the base of a plugin's main class; resources come from the plugin's own jar.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Takes its description, data folder and jar from PENDING; without them it makes up a description,
 * where Bukkit's constructor throws IllegalStateException unless a plugin class loader loaded the
 * class.
 */
public abstract class JavaPlugin implements Plugin, CommandExecutor {
    /** Set by JavaPluginLoader around the constructor call, since subclasses only have a no-arg constructor. */
    static final ThreadLocal<Object[]> PENDING = new ThreadLocal<>();

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    private final Logger logger;
    private FileConfiguration config;
    volatile boolean enabled;

    protected JavaPlugin() {
        Object[] init = PENDING.get();
        if (init != null) {
            description = (PluginDescriptionFile) init[0];
            dataFolder = (File) init[1];
            file = (File) init[2];
        } else {
            // Built directly (a test harness): no jar, resources from the class's own loader.
            description = new PluginDescriptionFile(getClass().getSimpleName(), "1.0", getClass().getName());
            dataFolder = new File("plugins", description.getName());
            file = null;
        }
        // A plain logger: records lack the plugin-name prefix Bukkit's PluginLogger adds.
        logger = Logger.getLogger(description.getName());
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final File getDataFolder() {
        // Creates the folder on each call, unlike Bukkit, which only returns it.
        dataFolder.mkdirs();
        return dataFolder;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public InputStream getResource(String name) {
        if (file == null) return getClass().getClassLoader().getResourceAsStream(name);
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry(name);
            if (entry == null) return null;
            try (InputStream in = jar.getInputStream(entry)) {
                return new ByteArrayInputStream(in.readAllBytes());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveResource(String path, boolean replace) {
        InputStream in = getResource(path);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        File out = new File(getDataFolder(), path);
        // An existing file is kept silently; Bukkit logs a warning here.
        if (out.exists() && !replace) return;
        try (in) {
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + path, e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(getDataFolder(), "config.yml").exists()) saveResource("config.yml", false);
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null)
            loaded.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        config = loaded;
    }

    /** The plugin.yml command of this plugin, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = Bukkit.getServer().getPluginCommand(name);
        // No second lookup as pluginname:name, which Bukkit's getCommand tries.
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
