/*
 * Answers block-catalog queries from WorldEdit's block registry. info resolves a type name to its
 * properties and their lowercased values, and caches each answer, misses included. suggest and
 * search rank names read fresh from the registry on every call.
 */
package me.velralor.minecraftaibuilder.bridge.we7;

import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import me.velralor.minecraftaibuilder.common.BlockCatalog;
import me.velralor.minecraftaibuilder.common.BlockInfo;
import me.velralor.minecraftaibuilder.common.BlockNames;

/**
 * Block types and the properties they carry, queried from WorldEdit's registries;
 * per-type lookups are cached.
 */
final class We7BlockCatalog implements BlockCatalog {

    private final String describe;
    /**
     * Unknown names are cached as Optional.empty, so a miss is not looked up again; keys are the
     * name as given, so "stone" and "minecraft:stone" are separate entries.
     */
    private final Map<String, Optional<BlockInfo>> cache = new ConcurrentHashMap<>();

    We7BlockCatalog(String describe) {
        this.describe = describe;
    }

    @Override
    public String describe() {
        return describe;
    }

    @Override
    public boolean legacy() {
        return false;
    }

    @Override
    public boolean strictProperties() {
        return true;
    }

    @Override
    public Optional<BlockInfo> info(String type) {
        return cache.computeIfAbsent(type, t -> {
            // Names without a namespace are in the minecraft one; other namespaces come as given.
            BlockType block = BlockTypes.get(t.contains(":") ? t : "minecraft:" + t);
            if (block == null) {
                return Optional.empty();
            }
            // The LinkedHashMap keeps properties in the order the block type lists them.
            Map<String, List<String>> properties = new LinkedHashMap<>();
            for (Property<?> property : block.getProperties()) {
                List<String> values = new ArrayList<>();
                for (Object v : property.getValues()) {
                    values.add(String.valueOf(v).toLowerCase(Locale.ROOT));
                }
                properties.put(property.getName(), values);
            }
            // The info carries the name as asked, without any namespace added for the lookup.
            return Optional.of(new BlockInfo(t, properties, List.of(), null));
        });
    }

    private List<String> names() {
        // Stripping "minecraft:" yields the bare names info also accepts; other namespaces keep
        // their prefix.
        return BlockType.REGISTRY.keySet().stream()
                .map(id -> id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id)
                .toList();
    }

    @Override
    public List<String> suggest(String type, int max) {
        return BlockNames.closest(type, names(), max);
    }

    @Override
    public List<String> search(String query, int max) {
        return BlockNames.search(query, names(), max);
    }
}
