// Stand-in for WorldEdit 7's Property: one named block-state property of one block type.
package com.sk89q.worldedit.registry.state;

import java.util.List;

public final class Property<T> {

    private final String name;
    private final List<T> values;

    public Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public List<T> getValues() {
        return values;
    }

    /** The value spelled {@code text}, or null when this property has no such value. */
    public T valueOf(String text) {
        for (T v : values) {
            if (v.toString().equals(text)) {
                return v;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
