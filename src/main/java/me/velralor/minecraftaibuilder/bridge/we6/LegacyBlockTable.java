package me.velralor.minecraftaibuilder.bridge.we6;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.IntPredicate;

import me.velralor.minecraftaibuilder.common.BlockNames;
import me.velralor.minecraftaibuilder.common.BlockState;

/**
 * The WorldEdit-6 block table plus its translations: canonical names and aliases, defaults,
 * varying properties, items and suggestion hints.
 */
final class LegacyBlockTable {

    /**
     * Properties whose value is structural in the legacy world — two doors differing only in
     * {@code half} are different blocks. Mismatching one weighs far more than any other property.
     */
    private static final Set<String> STRUCTURAL = Set.of("half", "part", "type");
    /** Properties only the modern state vocabulary carries; always reported as fixed. */
    private static final Set<String> MODERN_ONLY = Set.of(
            "waterlogged", "shape", "north", "south", "east", "west", "up", "down", "distance",
            "snowy", "hanging", "stage", "bottom", "berries", "bloom", "thickness", "tilt", "orientation");

    /**
     * One block state in the legacy world. {@code place == false} for {@code -} rows,
     * {@code read == false} for {@code +} rows.
     */
    record Entry(int id, int data, String type, Map<String, String> props,
                 boolean place, boolean read) {}

    private record Hint(String glob, List<String> alternatives) {}

    private final Map<String, List<Entry>> byType = new TreeMap<>();
    /**
     * The key packs id and data as id*16+data, which assumes data is in 0..15. For example, 35:14
     * becomes 574.
     */
    private final Map<Integer, Entry> byKey = new HashMap<>();
    private final Map<String, Map<String, String>> defaults = new HashMap<>();
    private final Map<String, String> aliases = new HashMap<>();
    private final List<Hint> hints = new ArrayList<>();
    private final Map<String, int[]> items = new HashMap<>();
    private final Map<Integer, String> itemNames = new HashMap<>();
    /**
     * Memoises properties() per canonical type. The table is never changed after load, so entries
     * do not go stale.
     */
    private final Map<String, Map<String, List<String>>> valuesCache = new HashMap<>();

    static LegacyBlockTable load(InputStream in, IntPredicate idAvailable) {
        LegacyBlockTable t = new LegacyBlockTable();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Blank lines and lines starting with # are skipped. Other lines are trimmed
                // before parsing.
                if (line.isBlank() || line.startsWith("#")) continue;
                t.parse(line.trim(), idAvailable);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return t;
    }

    private void parse(String line, IntPredicate idAvailable) {
        // The line is split into at most 4 fields, so a fourth field keeps any further spaces.
        String[] f = line.split(" ", 4);
        if (line.startsWith("@alias ")) {
            aliases.put(f[1], f[2]);
        } else if (line.startsWith("@hint ")) {
            hints.add(new Hint(f[1], List.of(f[2].split(","))));
        } else if (line.startsWith("=")) {
            // A "=" row with no property text records an empty default map.
            defaults.put(f[0].substring(1), props(f.length > 1 ? f[1] : ""));
        } else if (line.startsWith("item ")) {
            String[] key = f[1].split(":");
            int[] pair = {Integer.parseInt(key[0]), Integer.parseInt(key[1])};
            // The first item row for a name wins the name lookup. The last one wins the reverse
            // lookup by id pair.
            items.putIfAbsent(f[2], pair);
            itemNames.put((pair[0] << 4) | pair[1], f[2]);
        } else {
            boolean place = !line.startsWith("-");
            boolean read = !line.startsWith("+");
            // A leading + or - marks a row as place-only or read-only, and is stripped before the
            // id:data is parsed.
            String[] key = f[0].replaceFirst("^[+-]", "").split(":");
            int id = Integer.parseInt(key[0]);
            // Ids the server lacks are dropped entirely, so their types may have no rows at all.
            if (!idAvailable.test(id)) return; // id not available on this server
            Entry e = new Entry(id, Integer.parseInt(key[1]), f[1],
                    props(f.length > 2 ? f[2] : ""), place, read);
            // Rows go into byType whatever their flags, so read-only rows still count toward
            // properties and matching.
            byType.computeIfAbsent(e.type(), k -> new ArrayList<>()).add(e);
            // The first readable row for a key wins.
            if (read) byKey.putIfAbsent((e.id() << 4) | e.data(), e);
        }
    }

    private static Map<String, String> props(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text.isBlank()) return out;
        for (String pair : text.split(",")) {
            int eq = pair.indexOf('=');
            // Each pair needs an '='. A pair without one makes indexOf return -1, and substring
            // then throws.
            out.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return out;
    }

    // Name space ---------------------------------------------------------------------------

    /** The legacy name behind an alias, or {@code type} unchanged. */
    String canonical(String type) {
        return aliases.getOrDefault(type, type);
    }

    boolean has(String type) {
        return byType.containsKey(canonical(type));
    }

    /** The canonical type with its table defaults, as a block state string. */
    String defaultState(String type) {
        String canonical = canonical(type);
        return new BlockState(canonical, defaults.getOrDefault(canonical, Map.of())).toString();
    }

    Set<String> names() {
        return byType.keySet();
    }

    /** Properties with more than one value in the table, sorted by name, values in table order. */
    Map<String, List<String>> properties(String type) {
        return valuesCache.computeIfAbsent(canonical(type), k -> {
            // The TreeMap sorts properties by name, while LinkedHashSet keeps each value's
            // first-seen table order.
            Map<String, LinkedHashSet<String>> seen = new TreeMap<>();
            for (Entry e : byType.getOrDefault(k, List.of())) {
                e.props().forEach((p, v) ->
                        seen.computeIfAbsent(p, x -> new LinkedHashSet<>()).add(v));
            }
            Map<String, List<String>> out = new LinkedHashMap<>();
            // Properties with a single value are left out here. fixedProperties reports them
            // instead.
            seen.forEach((p, v) -> { if (v.size() > 1) out.put(p, List.copyOf(v)); });
            return out;
        });
    }

    /** Modern-only properties plus those the block's rows never vary. */
    Set<String> fixedProperties(String type) {
        Set<String> out = new TreeSet<>(MODERN_ONLY);
        Map<String, List<String>> varying = properties(type);
        for (Entry e : byType.getOrDefault(canonical(type), List.of())) {
            for (String p : e.props().keySet()) {
                if (!varying.containsKey(p)) out.add(p);
            }
        }
        return out;
    }

    // Legacy id algebra --------------------------------------------------------------------

    /**
     * Find the placeable state of {@code type} closest to {@code given} and return it as
     * {@code {id, data}} — or empty when there is none. Mismatches are scored: a structural
     * property far above an explicitly given one, which is above a defaulted one.
     */
    Optional<int[]> toLegacy(String type, Map<String, String> given) {
        String t = canonical(type);
        Map<String, String> def = defaults.getOrDefault(t, Map.of());
        Entry best = null;
        long bestScore = Long.MAX_VALUE;
        for (Entry e : byType.getOrDefault(t, List.of())) {
            if (!e.place()) continue; // rows not marked placeable cannot be created
            long score = 0;
            for (Map.Entry<String, String> p : e.props().entrySet()) {
                String want = given.get(p.getKey());
                boolean explicit = want != null;
                if (!explicit) want = def.get(p.getKey());
                if (want != null && !want.equals(p.getValue())) {
                    // Weights of 1,000,000, 100 and 1 keep a structural mismatch above any
                    // realistic sum of the others. For example, two explicit misses (200) still
                    // beat one structural miss.
                    score += STRUCTURAL.contains(p.getKey()) ? 1_000_000 : explicit ? 100 : 1;
                }
            }
            // A strict < means the first row in table order wins ties.
            if (score < bestScore) { bestScore = score; best = e; }
        }
        // Empty only when the type has no placeable rows. Any placeable row is returned however
        // badly it scores.
        return best == null ? Optional.empty() : Optional.of(new int[] {best.id(), best.data()});
    }

    /** Every state conforming to {@code given}: the expansion of a partial spec. */
    List<int[]> matching(String type, Map<String, String> given) {
        List<int[]> out = new ArrayList<>();
        Set<Integer> seen = new LinkedHashSet<>();
        for (Entry e : byType.getOrDefault(canonical(type), List.of())) {
            boolean ok = true;
            for (Map.Entry<String, String> g : given.entrySet()) {
                String have = e.props().get(g.getKey());
                // A property the row lacks does not disqualify it, so unknown properties widen
                // rather than narrow the match.
                if (have != null && !have.equals(g.getValue())) { ok = false; break; }
            }
            // Duplicate id:data pairs from several rows are emitted once, in first-seen order.
            if (ok && seen.add((e.id() << 4) | e.data())) out.add(new int[] {e.id(), e.data()});
        }
        return out;
    }

    /** The best modern state for a legacy id pair, or null when even the family is unknown. */
    String toModern(int id, int data) {
        Entry e = byKey.get((id << 4) | data);
        // Fall back to ever fewer data bits.
        if (e == null) e = byKey.get((id << 4) | (data & 7));
        if (e == null) e = byKey.get((id << 4) | (data & 3));
        if (e == null) e = byKey.get(id << 4);
        if (e == null) return null;
        Map<String, List<String>> varying = properties(e.type());
        StringBuilder sb = new StringBuilder(e.type());
        boolean first = true;
        for (Map.Entry<String, String> p : e.props().entrySet()) {
            // Only varying properties are written, so single-valued ones are omitted from the
            // state string.
            if (!varying.containsKey(p.getKey())) continue;
            sb.append(first ? '[' : ',').append(p.getKey()).append('=').append(p.getValue());
            first = false;
        }
        return first ? sb.toString() : sb.append(']').toString();
    }

    Optional<int[]> item(String name) {
        return Optional.ofNullable(items.get(canonical(name)));
    }

    // Suggestions --------------------------------------------------------------------------

    List<String> suggest(String type, int max) {
        Set<String> out = new LinkedHashSet<>();
        for (Hint h : hints) {
            if (BlockNames.glob(h.glob(), type)) {
                for (String alt : h.alternatives()) if (has(alt)) out.add(alt);
            }
        }
        out.addAll(BlockNames.closest(type, byType.keySet(), max));
        return out.stream().limit(max).toList();
    }

    List<String> search(String query, int max) {
        return BlockNames.search(query, byType.keySet(), max);
    }
}
