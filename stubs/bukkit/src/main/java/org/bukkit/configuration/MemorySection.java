// Stand-in for Bukkit's MemorySection: a ConfigurationSection over one nested map of a root configuration.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map;
    private final MemorySection root;
    private final String path;
    /** Only on the root: the configuration values fall back to. */
    private MemorySection defaults;

    protected MemorySection() {
        this(null, "", new LinkedHashMap<>());
    }

    private MemorySection(MemorySection root, String path, Map<String, Object> map) {
        this.root = root == null ? this : root;
        this.path = path;
        this.map = map;
    }

    public void setDefaults(MemorySection defaults) {
        root.defaults = defaults;
    }

    public MemorySection getDefaults() {
        return root.defaults;
    }

    private String full(String relative) {
        return path.isEmpty() ? relative : path + "." + relative;
    }

    @SuppressWarnings("unchecked")
    private Object own(String relative) {
        Object node = map;
        for (String key : relative.split("\\.")) {
            if (!(node instanceof Map<?, ?> m)) return null;
            node = ((Map<String, Object>) m).get(key);
        }
        return node;
    }

    private Object fallback(String relative) {
        return root.defaults == null ? null : root.defaults.get(full(relative));
    }

    @Override
    public Object get(String path) {
        // An empty path finds nothing here, whereas Bukkit's get returns the section itself.
        Object v = own(path);
        return v != null ? v : fallback(path);
    }

    @Override
    public Object get(String path, Object def) {
        Object v = get(path);
        return v != null ? v : def;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return own(path) != null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        // A section gives def here, whereas Bukkit's getString returns the section's toString.
        return v == null || v instanceof Map ? def : v.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l)
            for (Object o : l) if (o != null && !(o instanceof Map) && !(o instanceof List)) out.add(o.toString());
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (get(path) instanceof List<?> l)
            for (Object o : l) {
                if (o instanceof Number n) out.add(n.intValue());
                else if (o instanceof String s) {
                    try {
                        out.add(Integer.valueOf(s.trim()));
                    } catch (NumberFormatException ignored) {
                        // Unparseable entries are skipped, as the real API does.
                    }
                }
            }
        return out;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        // Sections are stored as plain Maps, so get on a section path returns a Map here, not a
        // ConfigurationSection as in Bukkit.
        return get(path) instanceof Map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = own(path);
        // A section held only in the defaults is returned as a view over the defaults' own map,
        // whereas Bukkit creates an empty section in this configuration.
        if (v == null) v = fallback(path);
        return v instanceof Map<?, ?> m ? new MemorySection(root, full(path), (Map<String, Object>) m) : null;
    }
}
