// Stand-in for Bukkit's Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Declares only part of Bukkit's Plugin interface.
 */
public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    File getDataFolder();

    FileConfiguration getConfig();

    InputStream getResource(String name);

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();
}
