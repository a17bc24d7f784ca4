/*
 * Reads the plugin settings from a Bukkit FileConfiguration into one immutable record. The load
 * method builds the optional build zone first, then passes every value positionally to the record
 * constructor, including nested History and Drafts settings records. Most keys carry a default,
 * and several numeric limits are raised to a floor so that a zero or negative entry cannot stall
 * or disable them.
 */
package me.velralor.minecraftaibuilder.plugin;

import java.nio.file.Path;
import java.util.List;

import me.velralor.minecraftaibuilder.common.Box;
import me.velralor.minecraftaibuilder.common.Vec3;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/** Immutable settings read from the plugin configuration, with some values clamped on load. */
public record PluginConfig(boolean httpEnabled,
                           String bind,
                           int port,
                           String token,
                           int blocksPerTick,
                           long maxVolumePerOp,
                           long maxReadVolume,
                           long minFreeMemoryMb,
                           int jobWaitSeconds,
                           List<String> allowedWorlds,
                           String zoneWorld,
                           Box zone,
                           List<Path> blueprintDirs,
                           boolean allowTeleport,
                           String relayUrl,
                           String relayToken,
                           History.Settings history,
                           Drafts.Settings drafts) {

    public static PluginConfig load(FileConfiguration config) {
        // The whole build-zone section may be absent, so a null section is treated the same as an
        // empty world name.
        ConfigurationSection zoneSection = config.getConfigurationSection("safety.build-zone");
        String zoneWorld = zoneSection == null ? "" : zoneSection.getString("world", "");
        // An empty world name means no zone at all, so zone stays null and the min and max lists
        // are never read, which keeps a null zoneSection from being dereferenced.
        Box zone = zoneWorld.isEmpty() ? null : Box.of(
                vec(zoneSection.getIntegerList("min")),
                vec(zoneSection.getIntegerList("max")));

        // Arguments are matched by position, so their order must follow the record components
        // exactly. As a worked example of the clamping, a blocks-per-tick of 10 becomes 100, and
        // the default history.max-mb of 200 is stored as 200 × 1024 × 1024 = 209,715,200 bytes.
        return new PluginConfig(
                config.getBoolean("http.enabled", true),
                config.getString("http.bind", "127.0.0.1"),
                config.getInt("http.port", 8765),
                config.getString("http.token", ""),
                Math.max(100, config.getInt("limits.blocks-per-tick", 4000)),
                config.getLong("limits.max-volume-per-op", 2_000_000L),
                config.getLong("limits.max-read-volume", 2_000_000L),
                // negative values are clamped to 0
                Math.max(0, config.getLong("limits.min-free-memory-mb", 256L)),
                Math.max(1, config.getInt("limits.job-wait-seconds", 30)),
                config.getStringList("safety.allowed-worlds"),
                zoneWorld,
                zone,
                config.getStringList("safety.blueprint-dirs").stream()
                        .map(p -> Path.of(p).toAbsolutePath().normalize()).toList(),
                config.getBoolean("players.allow-teleport", true),
                config.getString("relay.url", "").trim(),
                config.getString("relay.token", "").trim(),
                new History.Settings(
                        config.getBoolean("history.enabled", true),
                        config.getLong("history.max-volume", 2_000_000L),
                        Math.max(1, config.getInt("history.keep", 500)),
                        Math.max(1, config.getLong("history.max-mb", 200L)) * 1024L * 1024L,
                        Math.max(1024L, config.getLong("history.reads-per-tick", 32768L)),
                        // cap on how many blocks a render may measure, separate from max-read-volume
                        config.getLong("history.max-render-volume", 1_000_000L)),
                new Drafts.Settings(
                        config.getBoolean("review.enabled", false),
                        // the most a draft may propose to change
                        Math.max(1, config.getLong("review.max-volume", 1_000_000L)),
                        // how many proposals may wait at once
                        Math.max(0, config.getInt("review.keep", 50)),
                        // the change size a promotion may apply at once, separate from the direct edit limit
                        Math.max(1, config.getLong("promote.max-volume", 2_000_000L))));
    }

    /**
     * Missing coordinates default to 0 and extra entries are ignored, so a configured list of [5,
     * 64] gives (5, 64, 0).
     */
    private static Vec3 vec(List<Integer> l) {
        return new Vec3(l.size() > 0 ? l.get(0) : 0, l.size() > 1 ? l.get(1) : 0, l.size() > 2 ? l.get(2) : 0);
    }
}
