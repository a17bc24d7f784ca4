// Stand-in for Bukkit's PluginManager.
package org.bukkit.plugin;

public interface PluginManager {
    /** By plugin.yml name or a name the server registered as an alias. */
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    boolean isPluginEnabled(Plugin plugin);

    /** Runs onDisable on the main thread and cancels the plugin's tasks. */
    void disablePlugin(Plugin plugin);
}
