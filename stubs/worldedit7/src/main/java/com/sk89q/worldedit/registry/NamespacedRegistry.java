// Stand-in for WorldEdit 7's NamespacedRegistry: entries under namespaced ids such as minecraft:stone.
package com.sk89q.worldedit.registry;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class NamespacedRegistry<V> {

    private final Map<String, V> entries = new TreeMap<>();

    public void register(String id, V value) {
        entries.put(id, value);
    }

    public V get(String id) {
        // Ids without a namespace get no minecraft: prefix here, unlike WorldEdit, which adds it.
        return entries.get(id.toLowerCase(Locale.ROOT));
    }

    public Set<String> keySet() {
        return Collections.unmodifiableSet(entries.keySet());
    }
}
