package me.velralor.minecraftaibuilder.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Matching block names against what an agent wrote: globs, near misses and word searches. */
public final class BlockNames {

    private BlockNames() {}

    /** Whether {@code name} matches {@code glob} as a whole, {@code *} standing for any run of characters. */
    public static boolean glob(String glob, String name) {
        // The -1 limit keeps empty parts, so a leading or trailing '*' still becomes ".*".
        return name.matches(Arrays.stream(glob.split("\\*", -1)).map(Pattern::quote)
                .collect(Collectors.joining(".*")));
    }

    /**
     * Up to {@code max} names nearest to {@code type}, best first: edit distance, less two for
     * every word the names share, so "oak_plank" finds "oak_planks" and "grass" finds "short_grass".
     */
    public static List<String> closest(String type, Collection<String> names, int max) {
        String t = type.toLowerCase(Locale.ROOT);
        List<String> words = Arrays.asList(t.split("_"));
        Map<String, Integer> score = new HashMap<>();
        for (String n : names) {
            // Example: "oak_plank" against "oak_planks" scores 1 for the edit minus 2 for the
            // shared "oak", giving -1. Lower is better.
            score.put(n, distance(t, n) - 2 * (int) Arrays.stream(n.split("_")).filter(words::contains).count());
        }
        // Ties fall back to name order so the suggestions are repeatable.
        return score.keySet().stream()
                .sorted(Comparator.<String, Integer>comparing(score::get).thenComparing(Comparator.naturalOrder()))
                .limit(max)
                .toList();
    }

    /** Up to {@code max} names holding every word of {@code query}, shortest (closest) first. */
    public static List<String> search(String query, Collection<String> names, int max) {
        // Whitespace, '_' and ',' all split words, so "oak stairs" and "oak_stairs" search alike.
        // An empty query leaves one empty word, which every name contains.
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("[\\s_,]+");
        return names.stream()
                .filter(n -> Arrays.stream(words).allMatch(n::contains))
                .sorted(Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()))
                .limit(max)
                .toList();
    }

    /**
     * Levenshtein distance with two rolling rows: time grows with a.length() times b.length(),
     * memory with b.length().
     */
    private static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1,
                        prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            }
            // After the swap prev holds the finished row; that is why prev is returned. An empty a
            // returns b.length().
            int[] swap = prev;
            prev = cur;
            cur = swap;
        }
        return prev[b.length()];
    }
}
