// Stand-in for WorldEdit 6's Patterns: adapts a pattern to the legacy type the edit session's shapes take.
package com.sk89q.worldedit.function.pattern;

public final class Patterns {
    private Patterns() {}

    public static com.sk89q.worldedit.patterns.Pattern wrap(Pattern pattern) {
        return pattern::apply;
    }
}
