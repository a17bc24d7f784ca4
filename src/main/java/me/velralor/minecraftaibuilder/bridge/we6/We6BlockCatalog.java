/*
 * Exposes the legacy block table through the BlockCatalog interface, passing lookups, suggestions
 * and searches to the table. It always reports itself as legacy and not strict about properties.
 */
package me.velralor.minecraftaibuilder.bridge.we6;

import java.util.List;
import java.util.Optional;

import me.velralor.minecraftaibuilder.common.BlockCatalog;
import me.velralor.minecraftaibuilder.common.BlockInfo;

/** {@link BlockCatalog} over the WorldEdit-6 legacy block table. */
final class We6BlockCatalog implements BlockCatalog {

    private final LegacyBlockTable table;
    private final String describe;

    We6BlockCatalog(LegacyBlockTable table, String describe) {
        this.table = table;
        this.describe = describe;
    }

    @Override public String describe() { return describe; }

    @Override public boolean legacy() { return true; }

    @Override public boolean strictProperties() { return false; }

    @Override
    public Optional<BlockInfo> info(String type) {
        // has() already resolves aliases, so an alias passes this check and canonical() then gives
        // the name the table's properties are keyed by.
        if (!table.has(type)) return Optional.empty();
        String canonical = table.canonical(type);
        // List.copyOf keeps the sorted order of the fixed-property set.
        return Optional.of(new BlockInfo(canonical, table.properties(canonical),
                List.copyOf(table.fixedProperties(canonical)), null));
    }

    @Override public List<String> suggest(String type, int max) { return table.suggest(type, max); }

    @Override public List<String> search(String query, int max) { return table.search(query, max); }
}
