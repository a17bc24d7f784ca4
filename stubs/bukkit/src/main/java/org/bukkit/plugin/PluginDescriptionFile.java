// Stand-in for Bukkit's PluginDescriptionFile: the parsed plugin.yml.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        depend = softDepend = List.of();
        commands = Map.of();
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        Map<String, Object> map = new Yaml().load(reader);
        // A missing name or main gives IllegalArgumentException here, whereas Bukkit throws
        // InvalidDescriptionException; Bukkit also requires a version, which this stub defaults to
        // an empty string.
        if (map == null || map.get("name") == null || map.get("main") == null)
            throw new IllegalArgumentException("plugin.yml needs name and main");
        Map<String, Map<String, Object>> cmds = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> m)
            m.forEach((k, v) -> cmds.put(String.valueOf(k),
                    v instanceof Map<?, ?> props ? (Map<String, Object>) props : Map.of()));
        this.name = String.valueOf(map.get("name"));
        this.version = String.valueOf(map.getOrDefault("version", ""));
        this.main = String.valueOf(map.get("main"));
        this.depend = list(map.get("depend"));
        this.softDepend = list(map.get("softdepend"));
        this.commands = cmds;
    }

    /** A YAML list or a single value, as plugin.yml allows both. */
    public static List<String> list(Object value) {
        if (value == null) return List.of();
        if (value instanceof List<?> l) return l.stream().map(String::valueOf).toList();
        return List.of(String.valueOf(value));
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command name to its properties (description, usage, aliases, permission). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
