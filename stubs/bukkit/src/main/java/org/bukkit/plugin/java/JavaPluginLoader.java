// Stand-in for Bukkit's plugin loader: constructs a main class with its description and flips enabled state.
package org.bukkit.plugin.java;

import java.io.File;
import java.lang.reflect.Constructor;

import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    public static JavaPlugin create(Class<? extends JavaPlugin> main, PluginDescriptionFile description,
            File dataFolder, File jar) throws ReflectiveOperationException {
        JavaPlugin.PENDING.set(new Object[] {description, dataFolder, jar});
        try {
            Constructor<? extends JavaPlugin> constructor = main.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } finally {
            JavaPlugin.PENDING.remove();
        }
    }

    /** Calls onEnable or onDisable once per change; the flag flips first, as on a real server. */
    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        if (plugin.enabled == enabled) return;
        plugin.enabled = enabled;
        if (!enabled) {
            plugin.onDisable();
            return;
        }
        try {
            plugin.onEnable();
        } catch (RuntimeException | Error e) {
            // A plugin that failed to enable counts as disabled; its onDisable is not called.
            plugin.enabled = false;
            throw e;
        }
    }
}
